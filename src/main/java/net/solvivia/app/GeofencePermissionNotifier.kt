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
        fun granted(permission: String) = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) return
        val background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION) && background) return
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
