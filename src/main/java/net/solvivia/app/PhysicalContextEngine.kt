/*
 * Turns raw accelerometer, gyroscope, magnetometer and pressure events into a physical-motion
 * snapshot that is rebuilt every five seconds. start registers the listener. onSensorChanged
 * buffers one value per event and detects step peaks. Once a window spans WINDOW_MS, finishWindow
 * condenses the buffers into PhysicalWindowFeatures, classifies them together with the latest GPS
 * speed, and stores the result as lastSnapshot. GPS context arrives separately through
 * updateGpsContext and is read only when a window closes or a snapshot is built. All shared state
 * is guarded by this object's monitor.
 */
package net.solvivia.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.round
import kotlin.math.sqrt

/**
 * Both callbacks are invoked from inside onSensorChanged while this object's lock is held.
 */
class PhysicalContextEngine(
    context: Context,
    private val onSnapshot: (JSONObject) -> Unit,
    private val onRailMotionWake: () -> Unit,
) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Holds only the sensors whose registration succeeded, in registration order; stop leaves it
     * intact.
     */
    private val capabilities = linkedSetOf<String>()
    /**
     * Each buffer holds one derived value per event of its sensor type in the current window;
     * resetWindow clears them all together.
     */
    private val linearAccel = mutableListOf<Double>()
    private val gyroDps = mutableListOf<Double>()
    private val magnetic = mutableListOf<Double>()
    private val pressure = mutableListOf<Double>()
    /**
     * Times of counted steps; lastStepAtMs tracks the latest accepted peak even when it is not
     * appended here.
     */
    private val stepTimes = mutableListOf<Long>()
    private var running = false
    private var windowStartedAtMs = 0L
    private var lastStepAtMs = 0L
    /**
     * Previous linear value, kept so that a step is counted on an upward crossing of the
     * threshold, not on every high sample.
     */
    private var lastLinear = 0.0
    private var gpsSpeedMps: Double? = null
    private var presenceState: String? = null
    private var atPlannedStop = false
    private var gpsMode: String? = null
    /**
     * Placeholder until the first window with enough samples completes.
     */
    private var lastSnapshot = JSONObject().put("state", "NO_DATA")

    @Synchronized
    fun start() {
        if (running) return
        running = true
        // The first window is measured from start, not from the first event.
        resetWindow(System.currentTimeMillis())
        // Sampling periods are given in microseconds.
        register(Sensor.TYPE_ACCELEROMETER, 50_000, "ACCELEROMETER")
        register(Sensor.TYPE_GYROSCOPE, 50_000, "GYROSCOPE")
        register(Sensor.TYPE_MAGNETIC_FIELD, 200_000, "MAGNETOMETER")
        register(Sensor.TYPE_PRESSURE, 500_000, "PRESSURE")
    }

    @Synchronized
    fun stop() {
        if (!running) return
        running = false
        sensorManager.unregisterListener(this)
        // lastSnapshot is kept, so snapshot() still reports the last window after stopping.
        resetWindow(0L)
    }

    @Synchronized
    fun updateGpsContext(speedMps: Double?, presence: String?, plannedHere: Boolean, mode: String?) {
        // NaN or infinite speeds become null, so they cannot meet any speed threshold in the
        // classifier.
        gpsSpeedMps = speedMps?.takeIf { !it.isNaN() && !it.isInfinite() }
        presenceState = presence
        atPlannedStop = plannedHere
        gpsMode = mode
    }

    @Synchronized
    fun alightingHint(): Boolean =
        (presenceState == "AT_STATION" || presenceState == "STATION_TRANSITION") &&
            atPlannedStop &&
            lastSnapshot.optString("state") == "WALKING" &&
            lastSnapshot.optDouble("walking_score", 0.0) >= 0.68

    /**
     * The copy is made by serialising and reparsing, so callers can modify it freely. The GPS
     * fields are read at call time and may be newer than the window's own data.
     */
    @Synchronized
    fun snapshot(): JSONObject = JSONObject(lastSnapshot.toString())
        .put("capabilities", JSONArray(capabilities.toList()))
        .put("alighting_hint", alightingHint())
        .put("presence_state", presenceState ?: JSONObject.NULL)
        .put("gps_mode", gpsMode ?: JSONObject.NULL)
        .put("at_planned_stop", atPlannedStop)

    private fun register(type: Int, delay: Int, capability: String) {
        // A missing sensor, or one whose registration is refused, is left out of capabilities; the
        // engine runs on whatever remains.
        val sensor = sensorManager.getDefaultSensor(type) ?: return
        if (sensorManager.registerListener(this, sensor, delay)) capabilities.add(capability)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    override fun onSensorChanged(event: SensorEvent) {
        // Window and step timing uses wall-clock time taken on arrival, not event.timestamp.
        val now = System.currentTimeMillis()
        synchronized(this) {
            // Events that are still queued after stop are dropped here.
            if (!running) return
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    val magnitude = sqrt(event.values[0].toDouble() * event.values[0] + event.values[1].toDouble() * event.values[1] + event.values[2].toDouble() * event.values[2])
                    // Gravity is removed from the magnitude, so a phone at rest gives about 0. For
                    // example, a reading of (0, 0, 10.8) gives 0.99, which is above the step
                    // threshold.
                    val linear = abs(magnitude - GRAVITY).coerceIn(0.0, 20.0)
                    linearAccel.add(linear)
                    val crossedUp = linear >= STEP_PEAK_MPS2 && lastLinear < STEP_PEAK_MPS2
                    val gap = now - lastStepAtMs
                    // The first peak of a window is always accepted. Later peaks must come at
                    // least 260 ms after the previous one, so a peak 200 ms after the last is
                    // ignored and does not move lastStepAtMs.
                    if (crossedUp && (lastStepAtMs == 0L || gap >= STEP_MIN_GAP_MS)) {
                        // A peak more than 1400 ms after the previous one still moves lastStepAtMs
                        // but is not added once stepTimes has entries.
                        if (lastStepAtMs == 0L || gap <= STEP_MAX_GAP_MS || stepTimes.isEmpty()) stepTimes.add(now)
                        lastStepAtMs = now
                    }
                    lastLinear = linear
                }
                Sensor.TYPE_GYROSCOPE -> {
                    // The angular-rate magnitude in rad/s is converted to degrees per second for
                    // the classifier thresholds.
                    val radiansPerSecond = hypot(hypot(event.values[0].toDouble(), event.values[1].toDouble()), event.values[2].toDouble())
                    gyroDps.add(radiansPerSecond * 180.0 / PI)
                }
                Sensor.TYPE_MAGNETIC_FIELD -> magnetic.add(hypot(hypot(event.values[0].toDouble(), event.values[1].toDouble()), event.values[2].toDouble()))
                Sensor.TYPE_PRESSURE -> pressure.add(event.values[0].toDouble())
            }
            if (windowStartedAtMs == 0L) windowStartedAtMs = now
            // The window closes on the first event of any sensor type that arrives at or after
            // five seconds.
            if (now - windowStartedAtMs >= WINDOW_MS) finishWindow(now)
        }
    }

    private fun finishWindow(now: Long) {
        // A window with fewer than 8 accelerometer samples is discarded silently, and the previous
        // snapshot stays current.
        if (linearAccel.size < 8) {
            resetWindow(now)
            return
        }
        val duration = (now - windowStartedAtMs).coerceAtLeast(1L)
        // Cadence is intervals over span. Five steps from 1000 ms to 3000 ms give 4 / 2.0 s = 2.0
        // Hz. A single step gives 0.
        val cadence = if (stepTimes.size >= 2) (stepTimes.size - 1).toDouble() / ((stepTimes.last() - stepTimes.first()).coerceAtLeast(1L) / 1000.0) else 0.0
        // The pressure delta is last minus first, and 0 when there are fewer than two readings.
        val features = PhysicalWindowFeatures(duration, linearAccel.size, rms(linearAccel), rms(gyroDps), stddev(magnetic), if (pressure.size >= 2) pressure.last() - pressure.first() else 0.0, stepTimes.size, cadence)
        val classification = PhysicalMotionClassifier.classify(features, gpsSpeedMps)
        lastSnapshot = JSONObject()
            .put("state", classification.state)
            .put("duration_ms", features.durationMs)
            .put("sample_count", features.sampleCount)
            .put("accel_rms", features.accelRms.round3())
            .put("gyro_rms_dps", features.gyroRmsDps.round3())
            .put("magnetic_std_ut", features.magneticStdUt.round3())
            .put("pressure_delta_hpa", features.pressureDeltaHpa.round3())
            .put("pressure_hpa", if (pressure.isNotEmpty()) pressure.average().round3() else JSONObject.NULL)
            .put("step_peaks", features.stepPeaks)
            .put("step_cadence_hz", features.stepCadenceHz.round3())
            .put("walking_score", classification.walkingScore.round3())
            .put("handling_score", classification.handlingScore.round3())
            .put("rail_motion_score", classification.railMotionScore.round3())
        onSnapshot(snapshot())
        // A wake is raised only while GPS reports the phone as idle at a station or in a long
        // dwell, and the sensors show confident rail motion.
        if ((gpsMode == "STATION_IDLE" || gpsMode == "LONG_DWELL") && classification.state == "RAIL_MOTION" && classification.railMotionScore >= 0.70) onRailMotionWake()
        // The next window starts at this event's time.
        resetWindow(now)
    }

    private fun resetWindow(now: Long) {
        windowStartedAtMs = now
        // The step detector state is reset with the buffers, so a peak never carries over from one
        // window to the next.
        linearAccel.clear(); gyroDps.clear(); magnetic.clear(); pressure.clear(); stepTimes.clear(); lastStepAtMs = 0L; lastLinear = 0.0
    }

    private fun rms(values: List<Double>): Double = if (values.isEmpty()) 0.0 else sqrt(values.sumOf { it * it } / values.size)
    /**
     * Population standard deviation, dividing by n rather than n − 1.
     */
    private fun stddev(values: List<Double>): Double { if (values.isEmpty()) return 0.0; val mean = values.average(); return sqrt(values.sumOf { (it - mean) * (it - mean) } / values.size) }
    /**
     * Rounds to three decimals, for example 1.23456 becomes 1.235.
     */
    private fun Double.round3(): Double = round(this * 1000.0) / 1000.0

    companion object {
        private const val WINDOW_MS = 5_000L
        private const val GRAVITY = 9.80665
        private const val STEP_PEAK_MPS2 = 0.95
        private const val STEP_MIN_GAP_MS = 260L
        private const val STEP_MAX_GAP_MS = 1_400L
    }
}
