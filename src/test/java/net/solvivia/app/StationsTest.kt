package net.solvivia.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

@RunWith(RobolectricTestRunner::class)
class StationsTest {
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
    private val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION
    private val notifications = Manifest.permission.POST_NOTIFICATIONS
    /**
     * A getter, so each use builds a new TrackingStore over AppHost.app as it stands at that
     * moment.
     */
    private val store get() = TrackingStore(AppHost.app)
    private val notificationManager get() = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))

    @Before
    fun boot() = AppHost.boot()

    private fun fix(lat: Double, lon: Double, ageMs: Long = 0) = shadowOf(AppHost.app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 8f
            time = System.currentTimeMillis() - ageMs
        })

    /**
     * The defaults are the position of stop 87686006 in the geofence test, and the name Gare <id>
     * is what notification text and the station URL are checked against.
     */
    private fun station(id: String, lat: Double = 48.8443, lon: Double = 2.3744) =
        JSONObject().put("stop_id", id).put("name", "Gare $id").put("lat", lat).put("lon", lon)

    @Test
    fun currentLocationTakesACachedFixOrWaitsForTheNext() {
        val page = AppHost.launch()
        AppHost.grant(coarse)
        fix(48.85, 2.35, ageMs = 20_000)
        // A balanced request takes the 20 s old cached fix at once, so the age it allows is at
        // least 20 s.
        val balanced = page.call("location.current", JSONObject().put("high_accuracy", false))!!.getJSONObject("result")
        assertEquals(48.85, balanced.getDouble("latitude"), 1e-9)
        assertEquals(8.0, balanced.getDouble("accuracy_m"), 1e-9)

        // High accuracy rejects that same 20 s old fix and waits, so the call gives null until the
        // next fix arrives.
        assertNull(page.call("location.current", JSONObject().put("high_accuracy", true), requestId = "h"))
        fix(48.86, 2.36)
        val precise = page.reply("h")!!.getJSONObject("result")
        assertEquals(48.86 to 2.36, precise.getDouble("latitude") to precise.getDouble("longitude"))
        assertTrue(precise.getLong("timestamp_ms") > 0)

        // A 10 s old fix is still too old for high accuracy, and no newer fix follows, so after 16
        // s the wait ends with location_unavailable.
        fix(48.86, 2.36, ageMs = 10_000)
        page.call("location.current", JSONObject().put("high_accuracy", true), requestId = "none")
        AppHost.advance(16_000)
        assertEquals("location_unavailable", page.reply("none")!!.getJSONObject("result").getString("error"))
    }

    @Test
    fun currentLocationAsksForPermissionAndReportsARefusal() {
        val page = AppHost.launch()
        // With nothing granted, the call waits on a prompt, and denying both fine and coarse
        // location answers it with location_permission_denied.
        page.call("location.current")
        AppHost.deny(fine, coarse)
        page.answerPermissions()
        assertEquals("location_permission_denied", page.reply("location.current")!!.getJSONObject("result").getString("error"))
    }

    @Test
    fun favoritesAreKeptUpToFifty() {
        val page = AppHost.launch()
        page.call("favorites.add", station("A"))
        page.call("favorites.add", station("B"))
        val listed = page.call("favorites.list")!!.getJSONObject("result").getJSONArray("favorites")
        assertEquals(listOf("A", "B"), (0 until listed.length()).map { listed.getJSONObject(it).getString("stop_id") })
        val removed = page.call("favorites.remove", JSONObject().put("stop_id", "A"))!!.getJSONObject("result")
        assertEquals(1, removed.getJSONArray("favorites").length())

        (1..49).forEach { store.addFavorite(FavoriteStation("S$it", "S$it", 48.0, 2.0)) }
        // B plus the 49 stored directly make fifty favorites, so a new stop is refused with ok
        // false.
        val refused = page.call("favorites.add", station("C"))!!
        assertFalse(refused.getBoolean("ok"))
        assertEquals("favorite_station_limit_reached", refused.getJSONObject("result").getString("error"))
        // Adding B again still succeeds at the limit, because B is already a favorite.
        assertTrue(page.call("favorites.add", station("B"), requestId = "again")!!.getBoolean("ok"))
    }

    @Test
    fun enteringAFavouritesGeofenceNotifiesAndOpensTheStation() {
        AppHost.grant(fine, coarse, background, notifications)
        val page = AppHost.launch()
        page.call("favorites.add", station("87686006", 48.8443, 2.3744))
        page.call("favorites.add", station("87271007", 48.8809, 2.3553))
        val enabled = page.call("geofence.enable")!!.getJSONObject("result")
        assertEquals(2, enabled.getInt("registered_count"))
        assertTrue(enabled.getBoolean("ready"))

        // About 90 m from stop 87686006 and several kilometres from 87271007, so only the first
        // station is named.
        fix(48.8450, 2.3750)
        AppHost.idle()
        val notification = notificationManager.allNotifications.single()
        assertTrue(notification.extras.getString("android.text")!!.contains("Gare 87686006"))
        assertEquals("87686006", store.geofenceLastEnterStopId())
        // Launching the notification's content intent loads the page with the station id and the
        // URL-encoded name as query parameters.
        val open = shadowOf(notification.contentIntent).savedIntent
        val station = AppHost.launch(open)
        assertTrue(station.shadow.lastLoadedUrl.contains("native_station=87686006&native_station_name=Gare%2087686006"))

        AppHost.app.getSystemService(NotificationManager::class.java).cancelAll()
        // Leaving for a distant fix and coming back into the same station's circle posts no second
        // notification.
        fix(48.80, 2.30)
        fix(48.8450, 2.3750)
        AppHost.idle()
        assertTrue(notificationManager.allNotifications.isEmpty())

        assertTrue(page.call("geofence.test")!!.getJSONObject("result").getBoolean("sent"))
        assertTrue(notificationManager.allNotifications.single().extras.getString("android.text")!!.startsWith("Test"))
        assertEquals(0, page.call("geofence.disable")!!.getJSONObject("result").getInt("registered_count"))
        assertFalse(page.call("geofence.status")!!.getJSONObject("result").getBoolean("enabled"))
    }

    @Test
    fun geofenceEnableAnswersARefusedNotificationPermission() {
        AppHost.grant(fine, coarse)
        AppHost.deny(notifications)
        val page = AppHost.launch()
        // With notification permission denied, enable waits on a prompt instead of answering.
        assertNull(page.call("geofence.enable"))
        page.answerPermissions()
        val refused = page.reply("geofence.enable")!!
        assertFalse(refused.getBoolean("ok"))
        assertEquals("notification_permission_denied", refused.getJSONObject("result").getString("error"))
        // The refusal is answered without starting any activity for a result.
        assertNull(shadowOf(page.activity).nextStartedActivityForResult)
    }

    @Test
    fun testNotificationNeedsThePermission() {
        // Nothing is granted and no prompt is answered, so the test notification is refused at
        // once.
        val reply = AppHost.launch().call("geofence.test")!!
        assertEquals("notification_permission_missing", reply.getJSONObject("result").getString("error"))
    }

    @Test
    fun bootRegistersTheFavouritesAgainAndFinishes() {
        AppHost.grant(fine, background)
        store.setGeofenceEnabled(true)
        store.addFavorite(FavoriteStation("A", "Gare A", 48.0, 2.0))
        // Geofencing is already enabled and one favorite is stored, so the boot broadcast
        // registers that one fence again.
        AppHost.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        AppHost.idle()
        assertEquals(1, store.geofenceRegisteredCount())
        val receiver = shadowOf(AppHost.app).registeredReceivers.map { it.broadcastReceiver }.single { it is RestoreGeofencesReceiver }
        // A done future on the receiver's original pending result shows that the broadcast was
        // finished.
        val pending = shadowOf(receiver).originalPendingResult
        assertTrue(Shadow.extract<ShadowBroadcastPendingResult>(pending).future.isDone)
    }

    @Test
    fun missingBackgroundLocationIsRemindedOnceADay() {
        AppHost.grant(fine, notifications)
        store.setGeofenceEnabled(true)
        store.addFavorite(FavoriteStation("A", "Gare A", 48.0, 2.0))
        // Geofencing is enabled and a favorite is stored, with fine and notification permission
        // but no background location. A reminder is posted that opens the app's details settings.
        GeofencePermissionNotifier.maybeNotify(AppHost.app)
        val reminder = notificationManager.allNotifications.single()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(reminder.contentIntent).savedIntent.action)
        AppHost.app.getSystemService(NotificationManager::class.java).cancelAll()
        // Called again with no time passing, it posts nothing.
        GeofencePermissionNotifier.maybeNotify(AppHost.app)
        assertTrue(notificationManager.allNotifications.isEmpty())
    }
}
