package net.solvivia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

/** Turns the entry into a favourite station's geofence into a notification that opens it. */
class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError() || event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER) return
        val store = TrackingStore(context)
        val favorites = store.favorites().associateBy { it.stopId }
        // A fence removed from the favourites but still delivering is ignored.
        event.triggeringGeofences.orEmpty().mapNotNull { favorites[it.requestId] }.forEach { station ->
            store.markGeofenceEnter(station.stopId)
            val now = System.currentTimeMillis()
            if (now - store.lastStationNotification(station.stopId) < COOLDOWN_MS) return@forEach
            store.markStationNotification(station.stopId, now)
            notifyStation(context, station, "Vous approchez de ${station.name}. Touchez pour voir les prochains passages.")
        }
    }

    companion object {
        private const val CHANNEL_ID = "solvivia_stations"
        // Walking back and forth at a fence's edge must not repeat the notification.
        private const val COOLDOWN_MS = 30 * 60 * 1000L

        fun testNotification(context: Context) {
            val station = TrackingStore(context).favorites().firstOrNull()
                ?: FavoriteStation("", "votre gare favorite", 0.0, 0.0)
            notifyStation(context, station, "Test : voici l’alerte reçue en approchant de ${station.name}.")
        }

        private fun notifyStation(context: Context, station: FavoriteStation, text: String) {
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_STATION_ID, station.stopId)
                .putExtra(MainActivity.EXTRA_STATION_NAME, station.name)
            post(context, CHANNEL_ID, "Gares favorites", station.stopId.hashCode(), station.name, text, intent)
        }

        /** Posts a notification on its own channel; shared with [GeofencePermissionNotifier]. */
        internal fun post(
            context: Context,
            channelId: String,
            channelName: String,
            id: Int,
            title: String,
            text: String,
            intent: Intent,
        ) {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT),
            )
            val contentIntent = PendingIntent.getActivity(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            manager.notify(
                id,
                NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_stat_solvivia)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }
}
