package net.solvivia.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessagingService
import net.solvivia.app.host.TrackingServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val server = TrackingServerStandIn()
    private val pushStore get() = PushTokenStore(AppHost.app)

    @Before
    fun boot() {
        AppHost.boot()
        server.start()
    }

    @After
    fun close() = server.close()

    /** Delivers an intent as the push service would. */
    private fun push(intent: Intent) = Robolectric.buildService(SolviviaFirebaseMessagingService::class.java, intent)
        .create().startCommand(0, 1)

    private fun receipt(kind: String, deliveryId: String): WorkInfo? =
        WorkManager.getInstance(AppHost.app).getWorkInfosForUniqueWork("solvivia-alert-receipt-$kind-$deliveryId").get().singleOrNull()

    @Test
    fun registeringAsksForNotificationsThenKeepsTheToken() {
        val page = AppHost.launch()
        AppHost.deny(Manifest.permission.POST_NOTIFICATIONS)
        page.call("alerts.registerPush", requestId = "denied")
        page.answerPermissions()
        assertEquals("notification_permission_denied", page.reply("denied")!!.getJSONObject("result").getString("error"))

        AppHost.grant(Manifest.permission.POST_NOTIFICATIONS)
        val registered = page.call("alerts.registerPush")!!.getJSONObject("result")
        val token = registered.getString("token")
        assertTrue(registered.getBoolean("enabled"))
        assertEquals(token, pushStore.token())
        assertEquals(token, page.call("alerts.getPushStatus")!!.getJSONObject("result").getString("token"))

        val unregistered = page.call("alerts.unregisterPush")!!.getJSONObject("result")
        assertEquals(token, unregistered.getString("previous_token"))
        assertFalse(unregistered.getBoolean("enabled"))
        assertNull(pushStore.token())
    }

    @Test
    fun aNewTokenReachesThePageOnlyWhilePushIsEnabled() {
        val page = AppHost.launch()
        val newToken = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
        push(newToken.putExtra(FirebaseMessagingService.EXTRA_TOKEN, "t1"))
        assertNull(pushStore.token())
        pushStore.setEnabled(true)
        push(newToken.putExtra(FirebaseMessagingService.EXTRA_TOKEN, "t2"))
        assertEquals("t2", pushStore.token())
        val event = page.events("alerts.pushToken").single()
        assertEquals("t2" to pushStore.installationId(), event.getString("token") to event.getString("installation_id"))
    }

    @Test
    fun anIncomingAlertIsShownOpensItsPageAndQueuesReceipts() {
        AppHost.grant(Manifest.permission.POST_NOTIFICATIONS)
        push(Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
            .putExtra("title", "Retard RER B").putExtra("body", "20 minutes de retard").putExtra("tag", "line:B")
            .putExtra("url", "https://evil.example/").putExtra("delivery_id", "d1").putExtra("receipt_token", "rt1"))
        val notification = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Retard RER B", notification.extras.getString("android.title"))
        assertEquals("20 minutes de retard", notification.extras.getString("android.text"))
        assertEquals(WorkInfo.State.ENQUEUED, receipt("received", "d1")!!.state)
        assertNull(receipt("clicked", "d1"))

        val page = AppHost.launch(shadowOf(notification.contentIntent).savedIntent)
        assertEquals("https://live.transit.example/app/?alert=1&surface=android&native_build=28", page.shadow.lastLoadedUrl)
        assertEquals(WorkInfo.State.ENQUEUED, receipt("clicked", "d1")!!.state)
    }

    @Test
    fun receiptsAreDeliveredFailedOrRetried() {
        fun run(deliveryId: String): WorkInfo.State {
            AlertReceiptQueue.enqueue(AppHost.app, "received", deliveryId, "rt-$deliveryId")
            WorkManagerTestInitHelper.getTestDriver(AppHost.app)!!.setAllConstraintsMet(receipt("received", deliveryId)!!.id)
            AppHost.await { receipt("received", deliveryId)!!.runAttemptCount > 0 || receipt("received", deliveryId)!!.state.isFinished }
            AppHost.await { receipt("received", deliveryId)!!.state != WorkInfo.State.RUNNING }
            return receipt("received", deliveryId)!!.state
        }
        server.registerDelivery("d1", "rt-d1")
        assertEquals(WorkInfo.State.SUCCEEDED, run("d1"))
        assertEquals("d1" to "received", server.received("http.receipt").single().let { it.getString("delivery_id") to it.getString("kind") })
        assertEquals(WorkInfo.State.FAILED, run("unknown"))
        server.close()
        assertEquals(WorkInfo.State.ENQUEUED, run("d2"))
    }
}
