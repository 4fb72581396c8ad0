package net.solvivia.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task

/** Keeps one ENTER geofence per favourite station and records the outcome in the store. */
class GeofenceManager(context: Context) {
    private val context = context.applicationContext
    private val store = TrackingStore(this.context)
    private val client = LocationServices.getGeofencingClient(this.context)

    fun canRegister(): Boolean =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    /** Null when nothing was started; the store already holds the outcome then. */
    @SuppressLint("MissingPermission")
    fun registerAll(): Task<Void?>? {
        if (!store.geofenceEnabled()) return null
        if (!canRegister()) {
            store.markGeofenceRegistrationError("location_permission_missing")
            return null
        }
        val favorites = store.favorites()
        if (favorites.isEmpty()) {
            unregisterAll()
            return null
        }
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(favorites.map { station ->
                Geofence.Builder()
                    .setRequestId(station.stopId)
                    .setCircularRegion(station.lat, station.lon, RADIUS_M)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setNotificationResponsiveness(RESPONSIVENESS_MS)
                    .build()
            })
            .build()
        // Registered before the caller adds its own listeners, so they run after the store is
        // updated: MainActivity answers from the store.
        return client.addGeofences(request, pendingIntent()).addOnCompleteListener { task ->
            if (task.isSuccessful) store.markGeofenceRegistrationSuccess(favorites.size)
            else store.markGeofenceRegistrationError(task.exception?.message ?: "geofence_registration_failed")
        }
    }

    fun remove(stopId: String) {
        client.removeGeofences(listOf(stopId))
    }

    fun unregisterAll() {
        client.removeGeofences(pendingIntent())
        store.markGeofenceRegistrationSuccess(0)
    }

    private fun pendingIntent(): PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, GeofenceReceiver::class.java),
        // Play services fills in the event, so the intent must stay mutable.
        PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
    )

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        const val RADIUS_M = 450f
        const val RESPONSIVENESS_MS = 180_000
    }
}
