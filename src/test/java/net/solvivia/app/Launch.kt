package net.solvivia.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app in its host, as the README says; not part of the test run. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        AppHost.boot()
        val page = AppHost.launch()
        println("MainActivity started from ${page.activity.intent.component?.className}")
        println("WebView URL: ${page.shadow.lastLoadedUrl}")
        println("Headers: ${page.shadow.lastAdditionalHttpHeaders}")
    }
}
