/*
 * Drives a ride end to end. The page starts a ride through the bridge, and the test hands the
 * service intent that was started to a Robolectric ServiceController. TrackingService then
 * exchanges messages with a local test server, which records each one by name and can push control
 * messages to a session. Ride state lives in TrackingStore and is read through a new instance on
 * each access. Work crossing real threads is polled with AppHost.await, and runUntil also moves
 * the device clock. Order matters throughout: boot opens ride s1 on the server before any launch,
 * and every command that starts the service must be followed by deliver.
 */
package net.solvivia.app

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.wifi.WifiManager
import android.location.Location
import android.location.LocationManager
import net.solvivia.app.host.TrackingServerStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class RideTest {
    private val server = TrackingServerStandIn()
    /**
     * A getter, so every read builds a new TrackingStore and sees what the app persisted, not a
     * cached copy.
     */
    private val store get() = TrackingStore(AppHost.app)
    private var service: ServiceController<TrackingService>? = null
    /**
     * Each startCommand gets the next id: 1, 2, 3 and so on.
     */
    private var startId = 0
    /**
     * Holds all the fields tracking.start needs. The train number and destination are expected to
     * reappear as "Train 4521 vers Lyon" in the notification.
     */
    private val ride = JSONObject().put("session_id", "s1").put("train_run_id", "run1").put("token", "tok-1")
        .put("train_number", "4521").put("destination_name", "Lyon")

    @Before
    fun boot() {
        AppHost.boot()
        // Registers session s1 with run1 and tok-1 so that the service's train.auth can succeed.
        // startRide waits on that.
        server.start().openRide("s1", "run1", "tok-1")
        // Both grants are on by default, so startRide passes its checks unless a test denies one.
        AppHost.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun shutDown() {
        // The service is destroyed before the server closes.
        service?.destroy()
        server.close()
    }

    /** Hands the service the intent the app last started, as the system would. */
    private fun deliver(): TrackingService {
        val intent = shadowOf(AppHost.app).nextStartedService
        // The service is created on the first delivery only. Later deliveries reuse the same
        // controller.
        val controller = service ?: Robolectric.buildService(TrackingService::class.java, intent).create().also { service = it }
        controller.withIntent(intent).startCommand(0, ++startId)
        return controller.get()
    }

    private fun startRide(page: AppHost.Page): TrackingService {
        assertTrue(page.call("tracking.start", ride)!!.getBoolean("ok"))
        // Waits until train.auth reaches the server, the first sign that the service is connected.
        return deliver().also { AppHost.await { server.received("train.auth").isNotEmpty() } }
    }

    /**
     * Accuracy 5 m and speed 22 m/s are fixed here. The live point is later checked for speed_mps
     * 22.
     */
    private fun fix(lat: Double, lon: Double) = shadowOf(AppHost.app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 5f
            speed = 22f
            time = System.currentTimeMillis()
        })

    @Test
    fun tokenCipherRoundTripsAndRefusesWhatItDidNotSeal() {
        // Encrypt and decrypt must round-trip the token. A sealed value must differ from the plain
        // token.
        val sealed = TokenCipher.encrypt("tok-1")
        assertNotEquals("tok-1", sealed)
        assertEquals("tok-1", TokenCipher.decrypt(sealed))
        // Null, blank, and altered input (the last four characters swapped out) all decrypt to
        // null rather than throwing.
        assertNull(TokenCipher.decrypt(null))
        assertNull(TokenCipher.decrypt(" "))
        assertNull(TokenCipher.decrypt(sealed.dropLast(4) + "AAAA"))
    }

    @Test
    fun trackingStartChecksItsContractThenSavesTheRideAndStartsTheService() {
        val page = AppHost.launch()
        // A start with only session_id fails the contract check before any permission is looked
        // at.
        assertEquals("invalid_tracking_contract", page.call("tracking.start", JSONObject().put("session_id", "s1"))!!.getJSONObject("result").getString("error"))
        AppHost.deny(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("notification_permission_required_for_native_tracking", page.call("tracking.start", ride, "n")!!.getJSONObject("result").getString("error"))
        // With both permissions now denied, the location error wins, so location is checked before
        // notifications.
        AppHost.deny(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("location_permission_missing", page.call("tracking.start", ride, "l")!!.getJSONObject("result").getString("error"))
        // None of the refused starts saved a ride.
        assertNull(store.session())

        AppHost.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        startRide(page)
        // The raw preference differs from the token, while the store returns tok-1, so the token
        // is kept sealed and opened on read.
        val raw = AppHost.app.getSharedPreferences("solvivia-native-v1", Context.MODE_PRIVATE).getString("tracking.token", null)
        assertNotEquals("tok-1", raw)
        assertEquals("tok-1", store.session()!!.token)
        assertTrue(page.call("tracking.status")!!.getJSONObject("result").getBoolean("active"))
        val notification = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Train 4521 vers Lyon", notification.extras.getString("android.text"))
    }

    @Test
    fun fixesAreStreamedAndTheBacklogIsReplayedUntilAcked() {
        store.saveSession("s1", "run1", "tok-1")
        // Seeds three buffered points with sequences from the store and latitudes 45, 46 and 47.
        repeat(3) { store.appendPoint(JSONObject().put("seq", store.nextSequence()).put("latitude", 45.0 + it)) }
        val page = AppHost.launch()
        startRide(page)
        // Waits until the replay has arrived and every buffered point has been acknowledged and
        // removed.
        AppHost.await { server.received("gps.replay").isNotEmpty() && store.bufferedPointCount() == 0 }
        // The newest point goes live on each socket; the older ones are replayed in the train room.
        val replayed = server.received("gps.replay").single().getJSONArray("points")
        // The first replayed point has seq 1, so the sequence counter started at 1 for this store.
        assertEquals(1L, replayed.getJSONObject(0).getLong("seq"))

        fix(45.76, 4.83)
        // Matches the exact latitude sent by fix, so an earlier point cannot satisfy the wait.
        AppHost.await { server.received("gps.live").any { it.getJSONObject("point").optDouble("latitude") == 45.76 } }
        val point = server.received("gps.live").last().getJSONObject("point")
        assertEquals(4.83, point.getDouble("longitude"), 1e-9)
        assertEquals(22.0, point.getDouble("speed_mps"), 1e-9)
        // The live point is buffered as well and is removed once the server acknowledges it.
        AppHost.await { store.bufferedPointCount() == 0 }
    }

    @Test
    fun serverControlAndRouteUpdatesAreFollowed() {
        val page = AppHost.launch()
        startRide(page)
        // push returns a Boolean, and await retries it until it returns true, so the push is
        // retried until the session can receive it.
        AppHost.await { server.push("s1", JSONObject().put("type", "tracking.control").put("presence_state", "ON_BOARD").put("contribution_state", "PAUSED")) }
        AppHost.await { page.events("tracking.control").isNotEmpty() }
        val runtime = page.call("tracking.status")!!.getJSONObject("result").getJSONObject("runtime")
        // A PAUSED contribution turns GPS off while the presence state is still reported.
        assertFalse(runtime.getBoolean("gps_active"))
        assertEquals("ON_BOARD", runtime.getString("presence_state"))

        server.push("s1", JSONObject().put("type", "tracking.control").put("contribution_state", "ACTIVE").put("gps_mode", "STATION_IDLE").put("gps_interval_seconds", 90))
        AppHost.await { page.events("tracking.control").size == 2 }
        // gps_interval_seconds 90 becomes 90 × 1000 = 90,000 ms in the stored runtime status.
        assertEquals(90_000, store.runtimeStatus().getLong("gps_interval_ms"))

        server.push("s1", JSONObject().put("type", "route.update").put("train_run_id", "run2"))
        AppHost.await { page.events("tracking.route").isNotEmpty() }
        // A route update changes the persisted trainRunId, here from run1 to run2.
        assertEquals("run2", store.session()!!.trainRunId)
    }

    @Test
    fun contextAndDeviationHintsReachTheServiceAndTheServer() {
        val page = AppHost.launch()
        startRide(page)
        // A bare control message, retried until delivered, makes sure the session is reachable
        // before the commands below.
        AppHost.await { server.push("s1", JSONObject().put("type", "tracking.control")) }
        page.call("tracking.context", JSONObject().put("train_number", "4533").put("destination_name", "Marseille"))
        // tracking.context reaches the service as a new intent, so it must be delivered before the
        // notification changes.
        deliver()
        val notification = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Train 4533 vers Marseille", notification.extras.getString("android.text"))

        assertTrue(page.call("tracking.deviation", JSONObject().put("distance_m", 250.0).put("duration_ms", 30_000))!!.getBoolean("ok"))
        deliver()
        AppHost.await { server.received("rail.deviation_hint").isNotEmpty() }
        val hint = server.received("rail.deviation_hint").single()
        assertEquals(250.0, hint.getDouble("distance_m"), 1e-9)
        // No accuracy was sent with the deviation, so the hint carries accuracy_m as JSON null.
        assertTrue(hint.isNull("accuracy_m"))

        // Advancing one minute of device time causes a control.status message to be sent. It
        // reports the page as visible, since the activity is resumed.
        AppHost.advance(60_000)
        AppHost.await { server.received("control.status").isNotEmpty() }
        assertTrue(server.received("control.status").single().getBoolean("page_visible"))
    }

    @Test
    fun stopSendsTrackingStopClearsTheRideAndStopsTheService() {
        val page = AppHost.launch()
        val running = startRide(page)
        // A point buffered just before stopping must be discarded by the stop, not replayed.
        store.appendPoint(JSONObject().put("seq", 99))
        page.call("tracking.stop", JSONObject().put("reason", "ARRIVED"))
        deliver()
        AppHost.await { server.received("tracking.stop").isNotEmpty() }
        assertEquals("ARRIVED", server.received("tracking.stop").single().getString("reason"))
        assertNull(store.session())
        assertEquals(0, store.bufferedPointCount())
        assertEquals("ARRIVED", page.events("tracking.ended").single().getString("reason"))
        // The service stops itself once the ride is cleared.
        assertTrue(shadowOf(running).isStoppedBySelf)
    }

    @Test
    fun stopWithoutASocketGoesThroughTheApi() {
        // A ride is saved but no service was delivered, so the stop goes to the server over HTTP.
        // With no reason given, it defaults to USER_PWA_STOP.
        store.saveSession("s1", "run1", "tok-1")
        AppHost.launch().call("tracking.stop")
        deliver()
        AppHost.await { server.received("http.stop").isNotEmpty() }
        assertEquals("USER_PWA_STOP", server.received("http.stop").single().getString("reason"))
    }

    @Test
    fun theServersSessionEndClearsTheRide() {
        val page = AppHost.launch()
        startRide(page)
        // An end of session nested inside a control message clears the ride, just as a stop from
        // the page does.
        AppHost.await { server.push("s1", JSONObject().put("type", "tracking.control").put("session_ended", JSONObject().put("reason", "TRAIN_ARRIVED"))) }
        AppHost.await { page.events("tracking.ended").isNotEmpty() }
        assertEquals("TRAIN_ARRIVED", page.events("tracking.ended").single().getString("reason"))
        assertNull(store.session())
    }

    /**
     * A 600 s baseline, 2 s BLE scans, and event offsets of 0 and 90 s after reaching AT_STATION.
     */
    private val policy = JSONObject().put("enabled", true).put("version", "v1").put("profile", "RAIL")
        .put("baseline_interval_seconds", 600).put("ble_scan_duration_ms", 2_000)
        .put("event_offsets_seconds", JSONObject().put("AT_STATION", org.json.JSONArray(listOf(0, 90))))

    /**
     * Two Wi-Fi access points, so a snapshot reports wifi_ap_count 2.
     */
    private fun radioDevice() {
        shadowOf(AppHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI, true)
        shadowOf(AppHost.app.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance("Gare", "aa:bb:cc:00:00:01", "", -58, 2437),
            ShadowScanResult.newInstance("Train", "aa:bb:cc:00:00:02", "", -71, 5180),
        ))
    }

    /** Runs the device clock until [done] holds, for the service's one-second radio tick. */
    private fun runUntil(done: () -> Boolean) = AppHost.await { AppHost.advance(500); done() }

    @Test
    fun radioObservationsFollowTheServersPolicyAndAreAcked() {
        radioDevice()
        val page = AppHost.launch()
        startRide(page)
        AppHost.await { server.push("s1", JSONObject().put("type", "tracking.control").put("radio_policy", policy)) }
        // The first snapshot comes from the baseline and carries sequence 1.
        runUntil { server.received("radio.snapshot").isNotEmpty() }
        val first = server.received("radio.snapshot").single()
        assertEquals(1L, first.getLong("sequence"))
        assertEquals("PERIODIC_BASELINE", first.getJSONObject("snapshot").getString("trigger"))
        assertEquals(2, first.getJSONObject("snapshot").getJSONObject("wifi_features").getInt("wifi_ap_count"))
        // The snapshot stays buffered until the server acknowledges it.
        AppHost.await { store.bufferedRadioCount() == 0 }
        // Kept for a restarted service, offsets included.
        assertEquals(listOf(0L, 90L), RadioSamplingPolicy.fromJson(store.radioPolicy())!!.eventOffsetsSeconds["AT_STATION"])

        // Entering AT_STATION triggers an event snapshot, with the 0 s offset firing at once.
        server.push("s1", JSONObject().put("type", "tracking.control").put("presence_state", "AT_STATION"))
        runUntil { server.received("radio.snapshot").size == 2 }
        assertEquals("AT_STATION", server.received("radio.snapshot").last().getJSONObject("snapshot").getString("trigger"))

        // A disabled policy stops sampling: five more seconds bring no third snapshot, and the
        // stored policy is removed.
        server.push("s1", JSONObject().put("type", "tracking.control").put("presence_state", "STATION_TRANSITION").put("radio_policy", JSONObject().put("enabled", false)))
        AppHost.await { page.events("tracking.control").size == 3 }
        AppHost.advance(5_000)
        assertEquals(2, server.received("radio.snapshot").size)
        assertNull(store.radioPolicy())
    }

    @Test
    fun radioPrepareDuringARideScansWithTheNewPermission() {
        shadowOf(AppHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(AppHost.app.getSystemService(WifiManager::class.java)).setScanResults(emptyList())
        val page = AppHost.launch()
        startRide(page)
        // Granted only after the ride has started. radio.prepare then finds the permission already
        // granted and passes it to the running service as a new intent.
        AppHost.grant(Manifest.permission.BLUETOOTH_SCAN)
        page.call("radio.prepare")
        deliver()
        assertTrue(store.runtimeStatus().getJSONObject("radio").getBoolean("ble_permission_granted"))

        AppHost.await { server.push("s1", JSONObject().put("type", "tracking.control").put("radio_policy", policy)) }
        val adapter = AppHost.app.getSystemService(BluetoothManager::class.java).adapter
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        runUntil { scanner.scanCallbacks.isNotEmpty() }
        // One BLE result is fed to the single registered scan callback, so the next snapshot
        // reports visible_count 1.
        scanner.scanCallbacks.single().onScanResult(0, ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -64, 0L))
        runUntil { server.received("radio.snapshot").isNotEmpty() }
        assertEquals(1, server.received("radio.snapshot").single().getJSONObject("snapshot").getJSONObject("ble_features").getInt("visible_count"))
    }

    @Test
    fun railMotionIsReportedAndWakesGpsFromADwell() {
        val sensors = shadowOf(AppHost.app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        val gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also(sensors::addSensor)
        val page = AppHost.launch()
        startRide(page)
        AppHost.await {
            server.push("s1", JSONObject().put("type", "tracking.control").put("presence_state", "ON_BOARD")
                .put("contribution_state", "ACTIVE").put("gps_mode", "STATION_IDLE"))
        }
        // STATION_IDLE sets a 60,000 ms GPS interval, and the test waits for it before simulating
        // motion.
        AppHost.await { store.runtimeStatus().optLong("gps_interval_ms") == 60_000L }
        shadowOf(AppHost.app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { accuracy = 5f; time = System.currentTimeMillis() },
        )
        AppHost.idle()
        // A steady sway without steps, as in a train, for a little over one five-second window.
        val until = System.currentTimeMillis() + 5_300
        while (System.currentTimeMillis() < until) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 10.1f)).build())
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, floatArrayOf(0.1f, 0f, 0f)).build())
            Thread.sleep(100)
        }
        AppHost.idle()
        val runtime = page.call("tracking.status")!!.getJSONObject("result").getJSONObject("runtime")
        assertEquals("RAIL_MOTION", runtime.getJSONObject("physical").getString("state"))
        assertTrue(runtime.getJSONObject("physical").getDouble("rail_motion_score") >= 0.7)
        // Detected rail motion brings GPS out of the dwell: NORMAL mode with a 4,000 ms interval.
        assertEquals(4_000L, runtime.getLong("gps_interval_ms"))
        assertEquals("NORMAL", runtime.getString("gps_mode"))
    }
}
