/*
 * Re-registers geofences after boot or an app update and ignores other broadcasts. goAsync keeps
 * the broadcast alive until registration completes, or until it ends at once when registerAll
 * returns null.
 */
package net.solvivia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RestoreGeofencesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        val pendingResult = goAsync()
        val registration = GeofenceManager(context).registerAll()
        if (registration == null) {
            pendingResult.finish()
        } else {
            registration.addOnCompleteListener { pendingResult.finish() }
        }
    }
}
