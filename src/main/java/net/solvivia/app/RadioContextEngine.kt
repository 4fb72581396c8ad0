/*
 * Samples nearby Bluetooth LE advertisers and Wi-Fi access points for a fixed window and reports
 * one JSON snapshot per window through onObservation, with failures reported through onDiagnostic.
 * start and updatePolicy must both have been called before observe does anything. observe starts a
 * BLE scan and possibly an active Wi-Fi scan, then posts a delayed completion on the main looper
 * that stops the scan, reads Wi-Fi results and builds the snapshot. Shared state (flags, policy,
 * active callback and receiver, timestamps) is guarded by the engine's monitor. Device addresses,
 * BSSIDs and advertisement bytes appear in the snapshot only as truncated HMAC fingerprints.
 */
package net.solvivia.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds at most the scan callback and Wi-Fi receiver of the current observation; stop and
 * resetForSession release both.
 */
internal class RadioContextEngine(
    private val context: Context,
    private val store: TrackingStore,
    private val onObservation: (JSONObject) -> Unit,
    private val onDiagnostic: (String, String?) -> Unit,
) {
    /**
     * Main-looper handler that runs each observation's completion; removing its callbacks cancels
     * a pending completion, so that window never emits a snapshot.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val bluetoothManager =
        context.getSystemService(BluetoothManager::class.java)
    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * observe refuses to run unless start has set this, and stop clears it.
     */
    private var running = false
    /**
     * Set from the moment observe schedules a window until its completion runs; observe refuses to
     * start another window while it is set.
     */
    private var observing = false
    /**
     * Null until updatePolicy supplies one; observe returns false while it is null.
     */
    private var policy: RadioSamplingPolicy? = null
    private var activeWifiScanReceiver: BroadcastReceiver? = null
    private var activeBleScanCallback: ScanCallback? = null
    /**
     * Wall-clock time of the last active Wi-Fi scan request, 0 meaning none since construction or
     * the last reset; used for rate limiting.
     */
    private var lastActiveWifiScanAtMs = 0L
    /**
     * Wall-clock start of the previous observation, 0 meaning none, used to report the interval
     * between observations.
     */
    private var lastObservationStartedAtMs = 0L

    @Synchronized
    fun start() {
        running = true
    }

    /**
     * Drops any pending completion, so its snapshot is never emitted, stops a registered BLE scan
     * and unregisters the Wi-Fi receiver; scanner errors are swallowed so teardown always
     * finishes.
     */
    @Synchronized
    fun stop() {
        running = false
        observing = false
        handler.removeCallbacksAndMessages(null)
        // The field is cleared before stopScan so a later teardown call finds nothing left to
        // stop.
        val scanCallback = activeBleScanCallback
        activeBleScanCallback = null
        scanCallback?.let { callback ->
            runCatching { bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(callback) }
        }
        clearActiveWifiReceiver()
    }

    /**
     * Like stop but leaves running unchanged, and also forgets the policy and both timestamps, so
     * the next observe waits for updatePolicy, reports a null interval and is not rate-limited by
     * an earlier Wi-Fi scan.
     */
    @Synchronized
    fun resetForSession() {
        observing = false
        policy = null
        lastObservationStartedAtMs = 0L
        lastActiveWifiScanAtMs = 0L
        handler.removeCallbacksAndMessages(null)
        val scanCallback = activeBleScanCallback
        activeBleScanCallback = null
        scanCallback?.let { callback ->
            runCatching { bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(callback) }
        }
        clearActiveWifiReceiver()
    }

    /**
     * Passing null blocks new observations but does not cancel one in flight, which keeps the
     * policy it read when it began.
     */
    @Synchronized
    fun updatePolicy(next: RadioSamplingPolicy?) {
        policy = next
    }

    /**
     * Reports hardware features plus the current BLE permission; unlike bleAvailable it does not
     * check for a reachable scanner or that Wi-Fi is enabled.
     */
    fun capabilityPayload(): JSONObject =
        JSONObject()
            .put("radio_context", true)
            .put("ble_scan", context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            .put("wifi_scan", context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI))
            .put("ble_permission_granted", hasBleScanPermission())
            .put("radio_optional", true)

    /**
     * Returns true only when a window has been scheduled; the snapshot arrives later on the main
     * thread after the policy's bleScanDurationMs. Returns false if not started, if a window is in
     * flight, if no policy is set, or if neither BLE nor Wi-Fi is usable.
     */
    fun observe(
        trigger: String,
        presenceState: String?,
        stationStopId: String?,
        physicalContext: String?,
        batteryLevel: Double?,
        charging: Boolean?,
    ): Boolean {
        val activePolicy: RadioSamplingPolicy
        // The checks and the setting of observing share one lock so two concurrent callers cannot
        // both start a window.
        synchronized(this) {
            if (!running || observing) return false
            activePolicy = policy ?: return false
            if (!bleAvailable() && !wifiAvailable()) return false
            observing = true
        }
        val observedAtMs = System.currentTimeMillis()
        val observedElapsedMs = SystemClock.elapsedRealtime()
        // Swaps in the new start time under the lock and keeps the previous one for the interval.
        val previousObservationStartedAtMs = synchronized(this) {
            lastObservationStartedAtMs.also { lastObservationStartedAtMs = observedAtMs }
        }
        // Null for the first observation after construction or reset; e.g. a previous start of
        // 1,000,000 ms and now 1,045,000 ms gives 45.0 seconds.
        val effectiveIntervalSeconds = previousObservationStartedAtMs
            .takeIf { it > 0 }
            ?.let { (observedAtMs - it) / 1000.0 }

        // Filled by the scan callback and read by the completion; insertion order fixes the order
        // of fingerprints in the snapshot.
        val bleFingerprints = linkedSetOf<String>()
        val bleRssiByFingerprint = linkedMapOf<String, Int>()
        val advertisementCount = AtomicInteger(0)
        // First failure code and its elapsed time; 0 means no failure, and compareAndSet keeps
        // later failures from overwriting the first.
        val bleScanFailureCode = AtomicInteger(0)
        val bleScanFailedAtMs = AtomicLong(0L)
        var bleScanStarted = false
        // Stays null when BLE is unusable or the scanner is missing, and the completion then has
        // no scan to stop.
        val scanCallback = if (bleAvailable()) {
            val scanner = runCatching { bluetoothManager.adapter?.bluetoothLeScanner }.getOrNull()
            scanner?.let { bleScanner ->
                object : ScanCallback() {
                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        advertisementCount.incrementAndGet()
                        // Falls back to a hex dump of the advertisement bytes when the address is
                        // unavailable; results with neither are counted but not fingerprinted.
                        val identifier = runCatching { result.device.address }.getOrNull()
                            ?: result.scanRecord?.bytes?.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
                        if (!identifier.isNullOrBlank()) {
                            val fingerprint = fingerprint(identifier)
                            // Once MAX_FINGERPRINTS distinct devices are held, new ones are
                            // dropped but known ones still update; each device keeps its strongest
                            // RSSI, e.g. readings of -82, -70, -75 leave -70.
                            if (bleFingerprints.size < MAX_FINGERPRINTS || bleFingerprints.contains(fingerprint)) {
                                bleFingerprints += fingerprint
                                bleRssiByFingerprint[fingerprint] = maxOf(
                                    bleRssiByFingerprint[fingerprint] ?: Int.MIN_VALUE,
                                    result.rssi,
                                )
                            }
                        }
                    }

                    override fun onBatchScanResults(results: MutableList<ScanResult>) {
                        // Batched results go through the same path as single results so counting
                        // and fingerprinting stay identical.
                        results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
                    }

                    // A failure reported after startScan returned leaves bleScanStarted true; the
                    // completion then marks the scan unsuccessful and cuts its duration at the
                    // failure time.
                    override fun onScanFailed(errorCode: Int) {
                        bleScanFailureCode.compareAndSet(0, errorCode)
                        bleScanFailedAtMs.compareAndSet(0L, SystemClock.elapsedRealtime())
                        onDiagnostic("radio_ble_scan_failed", "$errorCode:${bleScanErrorName(errorCode)}")
                    }
                }.also { callback ->
                    val started = runCatching {
                        // Null filters report every advertisement; low-latency mode with zero
                        // report delay delivers results individually during the short window.
                        bleScanner.startScan(
                            null,
                            ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                .setReportDelay(0)
                                .build(),
                            callback,
                        )
                        // Recorded only when startScan does not throw, so teardown stops only
                        // scans that started.
                        synchronized(this) { activeBleScanCallback = callback }
                        true
                    }.getOrElse { error ->
                        onDiagnostic("radio_ble_scan_failed", error.message)
                        false
                    }
                    bleScanStarted = started
                }
            }
        } else {
            null
        }

        // Decided before this window's request is recorded, so the rate limit compares against the
        // previous request.
        val requestActiveWifi = shouldRequestActiveWifi(trigger, activePolicy, observedAtMs)
        val wifiResultsUpdated = AtomicBoolean(false)
        val activeWifiRequestAccepted = if (requestActiveWifi && wifiAvailable()) {
            // Sets the flag only for a broadcast saying results were refreshed; a broadcast
            // without a refresh leaves it false.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context?, intent: Intent?) {
                    if (intent?.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION &&
                        intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
                    ) {
                        wifiResultsUpdated.set(true)
                    }
                }
            }
            val registered = runCatching {
                // From Android 13 a receiver must declare its export state; it is not exported
                // since only the system broadcast is wanted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(
                        receiver,
                        IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                        Context.RECEIVER_NOT_EXPORTED,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    context.registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                }
                synchronized(this) { activeWifiScanReceiver = receiver }
                true
            }.getOrElse { error ->
                onDiagnostic("radio_wifi_receiver_failed", error.message)
                false
            }
            // Recorded even when registration or startScan fails, so a failed attempt still counts
            // against the minimum interval.
            synchronized(this) { lastActiveWifiScanAtMs = observedAtMs }
            // This block's value is startScan's result, or false when it throws, and becomes
            // activeWifiRequestAccepted.
            runCatching {
                @Suppress("DEPRECATION")
                wifiManager.startScan()
            }.getOrElse { error ->
                onDiagnostic("radio_wifi_scan_failed", error.message)
                false
            }.also { started ->
                // Without a registered receiver the update flag cannot be trusted.
                if (!registered) wifiResultsUpdated.set(false)
            }
        } else {
            // Without an active scan the completion still reads whatever results the system has
            // cached.
            false
        }

        handler.postDelayed({
            scanCallback?.let { callback ->
                if (bleScanStarted) {
                    runCatching { bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(callback) }
                    // Clears the field only if it still holds this window's callback, leaving a
                    // newer registration intact.
                    synchronized(this@RadioContextEngine) {
                        if (activeBleScanCallback === callback) activeBleScanCallback = null
                    }
                }
            }
            val wifi = collectWifi()
            // Needs an accepted request and a refreshed-results broadcast before this point; a
            // later broadcast is missed because the receiver is unregistered next.
            val activeWifiSucceeded = activeWifiRequestAccepted && wifiResultsUpdated.get()
            clearActiveWifiReceiver()
            val callbackElapsedMs = SystemClock.elapsedRealtime() - observedElapsedMs
            val observationDurationMs = callbackElapsedMs.coerceAtLeast(0)
            val bleFailureCode = bleScanFailureCode.get().takeIf { it != 0 }
            val bleFailedAtMs = bleScanFailedAtMs.get().takeIf { it > 0L }
            // A scan that never started reports 0, a failed scan the time until failure (started
            // at 5,000 ms elapsed, failed at 5,300, gives 300), otherwise the whole window.
            val bleCompletedDurationMs = when {
                !bleScanStarted -> 0L
                bleFailedAtMs != null -> (bleFailedAtMs - observedElapsedMs).coerceAtLeast(0L)
                else -> observationDurationMs
            }
            val bleCapable = bleAvailable()
            val bleScanSucceeded = bleScanStarted && bleFailureCode == null
            // Keep only RSSI readings in the plausible dBm range.
            val plausibleBleRssiByFingerprint = bleRssiByFingerprint
                .filterValues { it in RadioSignalMath.MIN_PLAUSIBLE_RSSI_DBM..RadioSignalMath.MAX_PLAUSIBLE_RSSI_DBM }
            // Percentiles and distance buckets use only plausible readings, while visible_count
            // counts every fingerprinted device.
            val bleRssi = plausibleBleRssiByFingerprint.values.toList()
            val bleFeatures = featureDistribution(bleRssi).apply {
                put("available", bleCapable && bleScanSucceeded)
                put("scan_capable", bleCapable)
                put("scan_started", bleScanStarted)
                put("scan_succeeded", bleScanSucceeded)
                put("scan_error_code", bleFailureCode ?: JSONObject.NULL)
                put(
                    "scan_error_name",
                    bleFailureCode?.let(::bleScanErrorName) ?: JSONObject.NULL,
                )
                put("scan_duration_ms", bleCompletedDurationMs)
                put("advertisement_count", advertisementCount.get())
                put("visible_count", bleFingerprints.size)
                // Buckets each device's strongest RSSI: -60 and above is near, -79 to -61 medium,
                // -80 and below far.
                put("near_count", bleRssi.count { it >= -60 })
                put("medium_count", bleRssi.count { it in -79..-61 })
                put("far_count", bleRssi.count { it <= -80 })
            }
            // Absent optional inputs become JSON null, except physical_context, which defaults to
            // UNKNOWN.
            val snapshot = JSONObject()
                .put("schema_version", 1)
                .put("observed_at", Instant.ofEpochMilli(observedAtMs).toString())
                .put("device_monotonic_ms", observedElapsedMs.toDouble())
                .put("trigger", trigger)
                .put("presence_state", presenceState ?: JSONObject.NULL)
                .put("station_stop_id", stationStopId ?: JSONObject.NULL)
                .put("physical_context", physicalContext ?: "UNKNOWN")
                .put("effective_interval_seconds", effectiveIntervalSeconds ?: JSONObject.NULL)
                .put("observation_duration_ms", observationDurationMs)
                .put("battery_level", batteryLevel ?: JSONObject.NULL)
                .put("charging", charging ?: JSONObject.NULL)
                .put("ble_features", bleFeatures)
                .put(
                    "wifi_features",
                    wifi.first
                        .put("active_scan_requested", requestActiveWifi)
                        .put("active_scan_succeeded", activeWifiSucceeded),
                )
                .put(
                    "exploratory_fingerprints",
                    JSONObject()
                        .put("ble", JSONArray(bleFingerprints.toList()))
                        .put("wifi", wifi.second)
                        .put("ble_rssi", JSONObject(plausibleBleRssiByFingerprint))
                        .put("wifi_rssi", wifi.third),
                )
            // Cleared before delivery so the observation callback can start the next window at
            // once.
            synchronized(this) { observing = false }
            onObservation(snapshot)
        }, activePolicy.bleScanDurationMs)
        return true
    }

    /**
     * Returns the Wi-Fi feature object, fingerprint list and fingerprint-to-RSSI map; when Wi-Fi
     * is off or reading results throws, returns an unavailable feature object and empty
     * collections.
     */
    private fun collectWifi(): Triple<JSONObject, JSONArray, JSONObject> {
        if (!wifiAvailable()) {
            return Triple(
                JSONObject().put("available", false).put("wifi_ap_count", 0).put("result_age_ms", JSONObject.NULL),
                JSONArray(),
                JSONObject(),
            )
        }
        val results = runCatching {
            @Suppress("DEPRECATION")
            wifiManager.scanResults
        }.getOrElse { error ->
            onDiagnostic("radio_wifi_results_failed", error.message)
            return Triple(
                JSONObject().put("available", false).put("wifi_ap_count", 0).put("result_age_ms", JSONObject.NULL),
                JSONArray(),
                JSONObject(),
            )
        }
        val fingerprints = linkedSetOf<String>()
        val rssi = mutableListOf<Int>()
        val fingerprintRssi = linkedMapOf<String, Int>()
        var band24 = 0
        var band5 = 0
        var band6 = 0
        var newestTimestampUs = 0L
        results.forEach { result ->
            result.BSSID?.takeIf { it.isNotBlank() }?.let {
                val fingerprint = fingerprint(it)
                if (fingerprints.size < MAX_FINGERPRINTS || fingerprints.contains(fingerprint)) {
                    fingerprints += fingerprint
                }
            }
            // Every plausible level feeds the distribution even when its BSSID is blank or over
            // the cap; the per-fingerprint map keeps the last level for a BSSID, not the
            // strongest.
            if (result.level in RadioSignalMath.MIN_PLAUSIBLE_RSSI_DBM..RadioSignalMath.MAX_PLAUSIBLE_RSSI_DBM) {
                rssi += result.level
                result.BSSID?.takeIf { it.isNotBlank() }?.let {
                    val fingerprint = fingerprint(it)
                    if (fingerprints.contains(fingerprint)) {
                        fingerprintRssi[fingerprint] = result.level
                    }
                }
            }
            // Newest result timestamp, in microseconds since boot, used to report how old the
            // cached results are.
            newestTimestampUs = maxOf(newestTimestampUs, result.timestamp)
            // Frequencies are in MHz; channels outside the three ranges count toward no band.
            when (result.frequency) {
                in 2400..2500 -> band24 += 1
                in 4900..5900 -> band5 += 1
                in 5925..7125 -> band6 += 1
            }
        }
        val nowUs = SystemClock.elapsedRealtime() * 1_000L
        // E.g. now at 10,000,000 ms elapsed is 10,000,000,000 µs; a newest timestamp of
        // 9,997,000,000 µs gives 3,000 ms. Null when no result has a timestamp.
        val freshness = newestTimestampUs.takeIf { it > 0L }?.let { ((nowUs - it).coerceAtLeast(0L)) / 1_000L }
        // wifi_ap_count counts distinct fingerprints, so duplicate BSSIDs count once and the count
        // stops at MAX_FINGERPRINTS.
        val features = featureDistribution(rssi)
            .put("available", true)
            .put("wifi_ap_count", fingerprints.size)
            .put("result_age_ms", freshness ?: JSONObject.NULL)
            .put("bands", JSONObject().put("2.4ghz", band24).put("5ghz", band5).put("6ghz", band6))
        return Triple(features, JSONArray(fingerprints.toList()), JSONObject(fingerprintRssi))
    }

    /**
     * Empty input yields all five statistics as JSON null instead of failing on first or last.
     */
    private fun featureDistribution(values: List<Int>): JSONObject {
        if (values.isEmpty()) {
            return JSONObject()
                .put("rssi_min", JSONObject.NULL)
                .put("rssi_p10", JSONObject.NULL)
                .put("rssi_p50", JSONObject.NULL)
                .put("rssi_p90", JSONObject.NULL)
                .put("rssi_max", JSONObject.NULL)
        }
        val sorted = values.sorted()
        return JSONObject()
            .put("rssi_min", sorted.first())
            .put("rssi_p10", sorted.percentile(0.10))
            .put("rssi_p50", sorted.percentile(0.50))
            .put("rssi_p90", sorted.percentile(0.90))
            .put("rssi_max", sorted.last())
    }

    /**
     * Nearest-rank percentile on a sorted list with index (size - 1) * p rounded; for five values,
     * 0.10 gives index 0, 0.50 index 2 and 0.90 index 4 (3.6 rounded).
     */
    private fun List<Int>.percentile(p: Double): Int {
        val index = (((size - 1) * p).roundToInt()).coerceIn(0, lastIndex)
        return this[index]
    }

    /**
     * No active scan while Wi-Fi is unusable or within activeWifiMinIntervalSeconds of the last
     * request; with 30 seconds, a request at 100,000 ms blocks until 130,000 ms. Other triggers
     * then always scan; PERIODIC_BASELINE scans only when cached results are missing or at least
     * that interval old.
     */
    private fun shouldRequestActiveWifi(
        trigger: String,
        activePolicy: RadioSamplingPolicy,
        nowMs: Long,
    ): Boolean {
        if (!wifiAvailable()) return false
        val periodic = trigger == "PERIODIC_BASELINE"
        val minInterval = activePolicy.activeWifiMinIntervalSeconds
        val recentlyActive = synchronized(this) { lastActiveWifiScanAtMs }
        if (recentlyActive > 0 && nowMs - recentlyActive < minInterval * 1_000L) return false
        if (!periodic) return true
        val newestTimestampUs = runCatching {
            @Suppress("DEPRECATION")
            wifiManager.scanResults
        }.getOrDefault(emptyList()).maxOfOrNull { it.timestamp } ?: 0L
        // No cached timestamp means nothing usable is cached, so a scan is requested.
        if (newestTimestampUs <= 0L) return true
        val ageMs = ((SystemClock.elapsedRealtime() * 1_000L) - newestTimestampUs).coerceAtLeast(0L) / 1_000L
        return ageMs >= minInterval * 1_000L
    }

    /**
     * Names the ScanCallback failure constants for diagnostics and the snapshot; any other code
     * becomes UNKNOWN_ERROR.
     */
    private fun bleScanErrorName(errorCode: Int): String =
        when (errorCode) {
            ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "ALREADY_STARTED"
            ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ->
                "APPLICATION_REGISTRATION_FAILED"
            ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "FEATURE_UNSUPPORTED"
            ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "INTERNAL_ERROR"
            ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> "SCANNING_TOO_FREQUENTLY"
            ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES ->
                "OUT_OF_HARDWARE_RESOURCES"
            else -> "UNKNOWN_ERROR"
        }

    /**
     * A scanner lookup that throws counts as unavailable.
     */
    private fun bleAvailable(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
            hasBleScanPermission() && runCatching { bluetoothManager.adapter?.bluetoothLeScanner }.getOrNull() != null

    /**
     * An exception reading the Wi-Fi state counts as disabled.
     */
    private fun wifiAvailable(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI) && runCatching { wifiManager.isWifiEnabled }.getOrDefault(false)

    /**
     * Before Android 12 there is no runtime BLUETOOTH_SCAN permission, so it is treated as
     * granted.
     */
    private fun hasBleScanPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Takes and clears the field under the lock so only one caller unregisters a given receiver;
     * an unregister that throws is ignored.
     */
    private fun clearActiveWifiReceiver() {
        val receiver = synchronized(this) {
            activeWifiScanReceiver.also { activeWifiScanReceiver = null }
        } ?: return
        runCatching { context.unregisterReceiver(receiver) }
    }

    /**
     * HMAC-SHA256 of the identifier under store.radioSessionSecret, truncated to 12 bytes and
     * written as 24 lowercase hex characters; the same identifier gives the same fingerprint while
     * the secret is unchanged.
     */
    private fun fingerprint(localIdentifier: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(store.radioSessionSecret(), "HmacSHA256"))
        return mac.doFinal(localIdentifier.toByteArray(StandardCharsets.UTF_8))
            .take(12)
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    private companion object {
        /**
         * Cap on distinct fingerprints per radio in one observation.
         */
        const val MAX_FINGERPRINTS = 512
    }
}
