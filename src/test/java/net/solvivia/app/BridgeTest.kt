/*
 * Checks the page-to-app bridge under Robolectric. Each test launches MainActivity through AppHost
 * and posts JSON commands into the WebView as the page would. It then reads the replies and events
 * the app evaluates back into the page. Permission flows work by granting or denying in the shadow
 * application and then calling answerPermissions, which replays the pending request with the
 * current grant state, so the grant or denial must come before the answer. The crash test calls
 * the process's default uncaught-exception handler directly, without launching first.
 */
package net.solvivia.app

import android.Manifest
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceRequest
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
    private val notifications = Manifest.permission.POST_NOTIFICATIONS

    /**
     * Runs before every test, so every launch below finds the keystore and a synchronous
     * WorkManager already in place.
     */
    @Before
    fun boot() = AppHost.boot()

    @Test
    fun capabilitiesReportVersionsAndFeatures() {
        // The request_id defaults to the type, so the reply is looked up under "capabilities". The
        // `!!` makes a missing reply fail the test.
        val reply = AppHost.launch().call("capabilities")!!
        assertTrue(reply.getBoolean("ok"))
        val result = reply.getJSONObject("result")
        assertEquals(10, result.getInt("bridge_version"))
        assertEquals("0.1.0-alpha28", result.getString("app_version"))
        assertTrue(result.getBoolean("tracking") && result.getBoolean("favorite_station_geofences") && result.getBoolean("alert_push"))
        // Tracking itself is reported as supported, but automatic start is not, so the page must
        // start rides itself.
        assertFalse(result.getBoolean("automatic_tracking_start"))
    }

    @Test
    fun onlyTheAppsMainFrameDrivesCommandsAndFailuresAreAnswered() {
        val page = AppHost.launch()
        val capabilities = JSONObject().put("type", "capabilities").put("request_id", "c1").toString()
        // A foreign origin and a subframe each get no answer at all, not even an error, so "c1"
        // never shows up among the messages.
        page.post(capabilities, origin = "https://evil.example")
        page.post(capabilities, mainFrame = false)
        assertNull(page.reply("c1"))

        // Unparseable input is dropped silently: no message with any request_id follows it.
        page.post("{not json")
        assertTrue(page.messages().none { it.has("request_id") })
        // A command that parses but lacks a required field is answered with ok=false, and the
        // error names the missing field.
        val failed = page.call("favorites.add", JSONObject().put("name", "Sans identifiant"))!!
        assertFalse(failed.getBoolean("ok"))
        assertTrue(failed.getJSONObject("result").getString("error").contains("stop_id"))

        val unknown = page.call("teleport")!!
        assertFalse(unknown.getBoolean("ok"))
        assertEquals("unknown_native_command", unknown.getJSONObject("result").getString("error"))
    }

    /**
     * Preparing tracking runs two permission rounds in turn: location first, then notifications
     * once location is granted.
     */
    @Test
    fun trackingPrepareAsksForLocationThenNotifications() {
        val page = AppHost.launch()
        // No reply comes back at once, because the command waits on the permission dialog.
        assertNull(page.call("tracking.prepare"))
        assertTrue(fine in shadowOf(page.activity).lastRequestedPermission.requestedPermissions)
        AppHost.grant(fine, coarse)
        // answerPermissions reports whatever checkSelfPermission now says, which is why grant is
        // called just before it.
        page.answerPermissions()
        assertEquals(listOf(notifications), shadowOf(page.activity).lastRequestedPermission.requestedPermissions.toList())
        AppHost.grant(notifications)
        page.answerPermissions()
        val result = page.reply("tracking.prepare")!!.getJSONObject("result")
        assertTrue(result.getBoolean("location_granted") && result.getBoolean("notifications_granted"))

        val refused = AppHost.launch()
        // On a fresh launch with location denied, the first round already ends the command. It
        // fails under request id p2, so it cannot be confused with the earlier reply.
        AppHost.deny(fine, coarse)
        refused.call("tracking.prepare", requestId = "p2")
        refused.answerPermissions()
        assertEquals("location_permission_denied", refused.reply("p2")!!.getJSONObject("result").getString("error"))
    }

    @Test
    fun radioPrepareAsksForBluetoothOnceOnly() {
        val page = AppHost.launch()
        assertNull(page.call("radio.prepare", requestId = "r1"))
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(page.activity).lastRequestedPermission.requestedPermissions.single())
        // Nothing was granted, so the answer is a refusal. The reply is still ok=true, with the
        // flag false, because a refusal is not a bridge error.
        page.answerPermissions()
        val first = page.reply("r1")!!
        assertTrue(first.getBoolean("ok"))
        assertFalse(first.getJSONObject("result").getBoolean("ble_scan_permission_granted"))

        // A second launch remembers the earlier refusal. It answers at once and starts no new
        // request, so the new activity has no last requested permission.
        val again = AppHost.launch()
        val second = again.call("radio.prepare", requestId = "r2")!!.getJSONObject("result")
        assertTrue(second.getBoolean("permission_previously_refused"))
        assertNull(shadowOf(again.activity).lastRequestedPermission)
    }

    @Test
    fun webShellKeepsItsOriginFollowsLocationPermissionAndReportsResume() {
        val page = AppHost.launch()
        val client = page.shadow.webViewClient
        // Builds a main-frame GET request for the client, carrying only a URL.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // false means the WebView loads the URL itself. Same-origin links stay inside the app.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request("https://live.transit.example/app/lines")))
        // A foreign https link is taken away from the WebView and opened with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("https://maps.example/route")))
        val opened = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://maps.example/route", opened.action to opened.dataString)
        // With activity checking on, starting an activity that nothing resolves throws. The mailto
        // line passes only if the client still returns true without letting that escape.
        shadowOf(AppHost.app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("mailto:contact@transit.example")))
        shadowOf(AppHost.app).checkActivities(false)

        val answers = mutableListOf<Pair<String, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        // A foreign origin is refused on the spot. The app's own origin gets no answer yet, so
        // after both prompts only one answer exists.
        page.shadow.webChromeClient.onGeolocationPermissionsShowPrompt("https://evil.example", callback)
        page.shadow.webChromeClient.onGeolocationPermissionsShowPrompt(AppHost.ORIGIN, callback)
        assertEquals(listOf("https://evil.example" to false), answers)
        // Coarse location alone is enough for the pending prompt to be allowed once the request is
        // answered.
        AppHost.grant(coarse)
        page.answerPermissions()
        assertEquals(AppHost.ORIGIN to true, answers.last())

        // When the WebView can go back, the back press goes back one page instead of finishing the
        // activity.
        page.shadow.setCanGoBack(true)
        page.activity.onBackPressed()
        assertEquals(1, page.shadow.goBackInvocations)

        // Two of each event: one from the resume inside launch's setup and one from this resume.
        page.controller.pause().resume()
        assertEquals(2, page.events("geofence.status").size)
        assertEquals(2, page.events("alerts.foreground").size)
    }

    @Test
    fun aCrashClearsTheRideAndIsShownOnceAtTheNextLaunch() {
        val store = TrackingStore(AppHost.app)
        store.saveSession("s1", "run1", "secret")
        // The handler is invoked directly, with no launch first. It clears the saved ride at once.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertNull(store.session())

        // Resetting before each launch makes the latest dialog belong to that launch only. The 500
        // ms advance lets a delayed dialog appear.
        fun dialogAfterLaunch(): android.app.AlertDialog? {
            ShadowAlertDialog.reset()
            AppHost.launch()
            AppHost.advance(500)
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        val dialog = dialogAfterLaunch()!!
        assertEquals("Contribution interrompue", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("java.lang.IllegalStateException: boom"))
        // The neutral button copies the report to the clipboard but keeps it, so the next launch
        // shows the dialog again.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        AppHost.idle()
        val clip = AppHost.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(clip.startsWith("java.lang.IllegalStateException: boom"))

        // The positive button clears the report, so a third launch shows no dialog.
        dialogAfterLaunch()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertNull(dialogAfterLaunch())
    }
}
