// Stand-in for Google Play services' geofencing (play-services-location), which needs the Play
// services app that this host lacks. It keeps the registered circles and watches the device's own
// LocationManager; entering a circle sends the fence's PendingIntent as Play services would.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class Geofence private constructor(
    val requestId: String,
    internal val latitude: Double,
    internal val longitude: Double,
    internal val radiusMeters: Float,
    internal val transitionTypes: Int,
) {
    class Builder {
        private var requestId = ""
        private var latitude = 0.0
        private var longitude = 0.0
        private var radiusMeters = 0f
        private var transitionTypes = 0

        fun setRequestId(value: String) = apply { requestId = value }
        fun setCircularRegion(latitude: Double, longitude: Double, radiusMeters: Float) = apply {
            this.latitude = latitude
            this.longitude = longitude
            this.radiusMeters = radiusMeters
        }
        // Fences are watched as long as they are registered, as fast as fixes come.
        fun setExpirationDuration(durationMillis: Long) = this
        fun setNotificationResponsiveness(millis: Int) = this
        fun setTransitionTypes(value: Int) = apply { transitionTypes = value }
        /**
         * build checks nothing here. In Play services it throws when the request id, region or
         * transition types are unset.
         */
        fun build() = Geofence(requestId, latitude, longitude, radiusMeters, transitionTypes)
    }

    companion object {
        const val NEVER_EXPIRE = -1L
        const val GEOFENCE_TRANSITION_ENTER = 1
    }
}

class GeofencingRequest private constructor(internal val geofences: List<Geofence>) {
    class Builder {
        private val geofences = mutableListOf<Geofence>()

        // A device inside a circle at registration gets ENTER with its next fix.
        fun setInitialTrigger(value: Int) = this
        fun addGeofences(values: List<Geofence>) = apply { geofences += values }
        /**
         * An empty request builds here, whereas Play services throws when no geofence was added.
         */
        fun build() = GeofencingRequest(geofences.toList())
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
    }
}

class GeofencingEvent private constructor(val geofenceTransition: Int, val triggeringGeofences: List<Geofence>?) {
    fun hasError() = geofenceTransition <= 0

    companion object {
        private const val EXTRA_TRANSITION = "com.google.android.gms.location.extra.TRANSITION"
        private const val EXTRA_FENCES = "com.google.android.gms.location.extra.FENCES"

        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent? {
            if (!intent.hasExtra(EXTRA_TRANSITION)) return null
            val fences = intent.getStringArrayExtra(EXTRA_FENCES).orEmpty().map { Geofence.Builder().setRequestId(it).build() }
            return GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), fences)
        }

        internal fun toIntent(transition: Int, fences: List<Geofence>) = Intent()
            .putExtra(EXTRA_TRANSITION, transition)
            .putExtra(EXTRA_FENCES, fences.map { it.requestId }.toTypedArray())
    }
}

@SuppressLint("MissingPermission")
class GeofencingClient internal constructor(context: Context) {
    init {
        synchronized(fences) {
            // Registrations outlive the client, as in Play services, but not the app's process.
            if (appContext !== context) {
                fences.clear()
                inside.clear()
                appContext = context
            }
        }
    }

    /**
     * No cap on the number of fences is applied, unlike Play services, which allows at most 100
     * per app.
     */
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void?> = update {
        request.geofences.forEach { fence ->
            fences.removeAll { it.first.requestId == fence.requestId }
            fences += fence to pendingIntent
        }
    }

    fun removeGeofences(requestIds: List<String>): Task<Void?> = update {
        fences.removeAll { it.first.requestId in requestIds }
    }

    fun removeGeofences(pendingIntent: PendingIntent): Task<Void?> = update {
        fences.removeAll { it.second == pendingIntent }
    }

    private fun update(change: () -> Unit): Task<Void?> {
        synchronized(fences) {
            change()
            inside.retainAll(fences.map { it.first.requestId }.toSet())
            val locationManager = appContext!!.getSystemService(LocationManager::class.java)
            locationManager.removeUpdates(listener)
            if (fences.isNotEmpty()) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
            }
        }
        return TaskCompletionSource<Void?>().apply { setResult(null) }.task
    }

    private companion object {
        val fences = mutableListOf<Pair<Geofence, PendingIntent>>()
        val inside = mutableSetOf<String>()
        var appContext: Context? = null
        val listener = LocationListener { fix -> onFix(fix) }

        /**
         * Only ENTER is ever sent. Exit and dwell transitions never fire here, unlike Play
         * services.
         */
        fun onFix(fix: Location) {
            val entered = synchronized(fences) {
                fences.filter { (fence, _) ->
                    val distance = FloatArray(1)
                    Location.distanceBetween(fix.latitude, fix.longitude, fence.latitude, fence.longitude, distance)
                    val isInside = distance[0] <= fence.radiusMeters
                    if (!isInside) inside.remove(fence.requestId)
                    // Only a fix that crosses into the circle enters it.
                    isInside && inside.add(fence.requestId) &&
                        fence.transitionTypes and Geofence.GEOFENCE_TRANSITION_ENTER != 0
                }
            }
            entered.groupBy({ it.second }, { it.first }).forEach { (pendingIntent, entries) ->
                pendingIntent.send(appContext, 0, GeofencingEvent.toIntent(Geofence.GEOFENCE_TRANSITION_ENTER, entries))
            }
        }
    }
}
