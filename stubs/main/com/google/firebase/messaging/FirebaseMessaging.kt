// Stand-in for Firebase Cloud Messaging's client (firebase-messaging), which needs Google Play
// services and Google's push servers that this host lacks. The token is made here, on the device.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.security.SecureRandom

class FirebaseMessaging private constructor() {
    @Volatile
    var isAutoInitEnabled = false

    private var currentToken: String? = null

    /** The device's current token; one is made when there is none and kept until deleteToken. */
    val token: Task<String>
        get() = TaskCompletionSource<String>().apply {
            setResult(synchronized(this@FirebaseMessaging) {
                currentToken ?: ByteArray(24).also { SecureRandom().nextBytes(it) }
                    .joinToString("") { "%02x".format(it) }
                    .also { currentToken = it }
            })
        }.task

    fun deleteToken(): Task<Void?> {
        synchronized(this) { currentToken = null }
        return TaskCompletionSource<Void?>().apply { setResult(null) }.task
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

class RemoteMessage(extras: Bundle) {
    val data: Map<String, String> = extras.keySet()
        .mapNotNull { key -> extras.getString(key)?.let { key to it } }
        .toMap()
}

/** Hands the push service's intents to the app: messages to onMessageReceived, tokens to onNewToken. */
abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) = Unit

    open fun onNewToken(token: String) = Unit

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
            ACTION_NEW_TOKEN -> intent.getStringExtra(EXTRA_TOKEN)?.let(::onNewToken)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"
    }
}
