// Stand-in for Google Play services' fused location provider (play-services-location), which needs
// the Play services app that this host lacks. It reads the device's own LocationManager instead.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)

    @JvmStatic
    fun getGeofencingClient(context: Context) = GeofencingClient(context.applicationContext)
}

class CurrentLocationRequest private constructor(val maxUpdateAgeMillis: Long, val durationMillis: Long) {
    class Builder {
        private var maxUpdateAgeMillis = 60_000L
        private var durationMillis = Long.MAX_VALUE

        // Every provider of the device is read, whatever the priority.
        fun setPriority(priority: Int) = this
        fun setMaxUpdateAgeMillis(value: Long) = apply { maxUpdateAgeMillis = value }
        fun setDurationMillis(value: Long) = apply { durationMillis = value }
        fun build() = CurrentLocationRequest(maxUpdateAgeMillis, durationMillis)
    }
}

class LocationRequest private constructor(val intervalMillis: Long, val minUpdateIntervalMillis: Long) {
    /**
     * The priority is dropped, and only the GPS provider is read, whereas Play services picks its
     * sources by priority.
     */
    class Builder(priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(value: Long) = apply { minUpdateIntervalMillis = value }
        fun build() = LocationRequest(intervalMillis, minUpdateIntervalMillis)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) = Unit
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** A fix no older than the request allows, else the next one within its duration, else null. */
    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location?> {
        // The cancellation token is ignored, so cancelling it leaves the request running, unlike
        // Play services, which cancels the request.
        val source = TaskCompletionSource<Location?>()
        val newest = locationManager.allProviders
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
        if (newest != null && System.currentTimeMillis() - newest.time <= request.maxUpdateAgeMillis) {
            source.setResult(newest)
            return source.task
        }
        val handler = Handler(Looper.getMainLooper())
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                locationManager.removeUpdates(this)
                handler.removeCallbacksAndMessages(null)
                source.trySetResult(location)
            }
        }
        locationManager.allProviders.forEach {
            locationManager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper())
        }
        handler.postDelayed({
            locationManager.removeUpdates(listener)
            source.trySetResult(null)
        }, request.durationMillis)
        return source.task
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        removeLocationUpdates(callback)
        var lastSentAt: Long? = null
        val listener = LocationListener { location ->
            // Fixes closer together than the request's fastest interval are held back.
            if (lastSentAt.let { it == null || location.time - it >= request.minUpdateIntervalMillis }) {
                lastSentAt = location.time
                callback.onLocationResult(LocationResult(listOf(location)))
            }
        }
        synchronized(listeners) { listeners[callback] = listener }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper)
        return TaskCompletionSource<Void?>().apply { setResult(null) }.task
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        synchronized(listeners) { listeners.remove(callback) }?.let { locationManager.removeUpdates(it) }
        return TaskCompletionSource<Void?>().apply { setResult(null) }.task
    }
}
