/*
 * Checks which URL and headers MainActivity loads into its WebView, at launch and for each intent
 * later handed to it with newIntent. It reads the last load recorded by the shadow WebView.
 */
package net.solvivia.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun boot() = AppHost.boot()

    @Test
    fun launcherLoadsTheAppWithMarkersAndNoCacheHeaders() {
        val page = AppHost.launch()
        // The app root carries two markers, surface and native_build, and every URL below keeps
        // them.
        assertEquals("https://live.transit.example/app/?surface=android&native_build=28", page.shadow.lastLoadedUrl)
        assertEquals(mapOf("Cache-Control" to "no-cache", "Pragma" to "no-cache"), page.shadow.lastAdditionalHttpHeaders)
    }

    @Test
    fun stationAndAlertIntentsLoadTheirPagesAndOthersKeepThePage() {
        val page = AppHost.launch()
        // The station id and name go before the markers, and the space in the name is encoded as
        // %20.
        page.controller.newIntent(Intent().putExtra(MainActivity.EXTRA_STATION_ID, "87391003").putExtra(MainActivity.EXTRA_STATION_NAME, "Gare de Lyon"))
        assertEquals(
            "https://live.transit.example/app/?native_station=87391003&native_station_name=Gare%20de%20Lyon&surface=android&native_build=28",
            page.shadow.lastLoadedUrl,
        )
        // A relative alert path is resolved against the origin. The markers join its query, and
        // the fragment stays at the end.
        page.controller.newIntent(Intent().putExtra(MainActivity.EXTRA_ALERT_URL, "/app/alerts/42#top"))
        assertEquals("https://live.transit.example/app/alerts/42?surface=android&native_build=28#top", page.shadow.lastLoadedUrl)
        // An alert URL on another host is not loaded; the app root with alert=1 is loaded in its
        // place.
        page.controller.newIntent(Intent().putExtra(MainActivity.EXTRA_ALERT_URL, "https://evil.example/"))
        assertEquals("https://live.transit.example/app/?alert=1&surface=android&native_build=28", page.shadow.lastLoadedUrl)
        // An intent with no extras leaves the last loaded URL as it was.
        page.controller.newIntent(Intent())
        assertEquals("https://live.transit.example/app/?alert=1&surface=android&native_build=28", page.shadow.lastLoadedUrl)
    }
}
