/*
 * Handles Firebase Cloud Messaging token refreshes and incoming data messages. A new token is
 * stored and dispatched as an alerts.pushToken event with the installation id, but only while
 * PushTokenStore is enabled. Each message queues a "received" receipt and then posts a
 * notification. Tapping it opens MainActivity with the alert's path, delivery id and receipt token
 * as extras.
 */
package net.solvivia.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class SolviviaFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val store = PushTokenStore(this)
        // When disabled, the new token is neither saved nor dispatched.
        if (!store.enabled()) return
        store.setToken(token)
        NativeBridgeRegistry.dispatch(JSONObject()
            .put("event", "alerts.pushToken")
            .put(
                "payload",
                JSONObject()
                    .put("token", token)
                    .put("installation_id", store.installationId()),
            )
            .toString())
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Blank or missing titles fall back to the app name, and a missing body becomes empty
        // text.
        val title = data["title"]
            ?.takeIf { it.isNotBlank() }
            ?: "Solvivia"
        val body = data["body"] ?: ""
        // Messages without a tag share one default tag, so they replace each other's notification.
        val tag = data["tag"]
            ?.takeIf { it.isNotBlank() }
            ?: "solvivia:alert"
        // The url goes through AlertPushContract.safeAppPath, and its possibly null result is
        // passed on as an extra.
        val url = AlertPushContract.safeAppPath(data["url"])
        // The receipt is queued before posting, so it is recorded even when the permission check
        // later shows nothing.
        AlertReceiptQueue.enqueue(
            this,
            "received",
            data["delivery_id"],
            data["receipt_token"],
        )

        showAlertNotification(
            title = title,
            body = body,
            tag = tag,
            url = url,
            deliveryId = data["delivery_id"],
            receiptToken = data["receipt_token"],
        )
    }

    private fun showAlertNotification(
        title: String,
        body: String,
        tag: String,
        url: String?,
        deliveryId: String?,
        receiptToken: String?,
    ) {
        // On Android 13 and later, a missing POST_NOTIFICATIONS grant drops the notification
        // without any error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Retards, incidents et autres alertes Solvivia configurées par l’utilisateur"
        }
        // Creating an existing channel again only updates its name and description, so calling
        // this per message keeps one channel.
        notificationManager.createNotificationChannel(channel)

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP delivers the intent to a running MainActivity instead of
            // stacking another one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_ALERT_URL, url)
            putExtra(MainActivity.EXTRA_ALERT_DELIVERY_ID, deliveryId)
            putExtra(MainActivity.EXTRA_ALERT_RECEIPT_TOKEN, receiptToken)
        }
        // The request code comes from the tag, so alerts with the same tag share one
        // PendingIntent. FLAG_UPDATE_CURRENT then swaps in the newest extras.
        val contentIntent = PendingIntent.getActivity(
            this,
            AlertPushContract.notificationId(tag),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_solvivia)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // The tag and id pair identifies the notification, so a later message with the same tag
        // replaces the earlier one.
        notificationManager.notify(tag, AlertPushContract.notificationId(tag), notification)
    }

    companion object {
        /**
         * Public so other code can post to or reference the same channel.
         */
        const val CHANNEL_ID = "solvivia_alerts"
        private const val CHANNEL_NAME = "Alertes Solvivia"
    }
}
