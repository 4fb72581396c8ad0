package net.solvivia.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** Reminds the user, at most once a day, that station alerts lack a location permission. */
internal object GeofencePermissionNotifier {
    private const val CHANNEL_ID = "solvivia_geofence_permission"
    private const val NOTIFICATION_ID = 4_301
    private const val INTERVAL_MS = 24 * 60 * 60 * 1000L

    fun maybeNotify(context: Context) {
        val store = TrackingStore(context)
        if (!store.geofenceEnabled() || store.favorites().isEmpty()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // What geofences need is exactly what the reminder asks for.
        if (GeofenceManager(context).canRegister()) return
        if (System.currentTimeMillis() - store.geofencePermissionReminderAtMs() < INTERVAL_MS) return
        store.markGeofencePermissionReminder()
        // Background location can only be granted from the app's settings page since Android 11.
        val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        GeofenceReceiver.post(
            context,
            CHANNEL_ID,
            "Autorisations",
            NOTIFICATION_ID,
            "Alertes de gares en pause",
            "Autorisez la position « Toujours » pour être prévenu en approchant de vos gares favorites.",
            settings,
        )
    }
}
