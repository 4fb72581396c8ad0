// Stand-in for the tracking server (live.tracking.example and live.trainwatch.example), written
// from the app's client code. It serves TLS on 127.0.0.1:443 with a certificate made at its first
// start; the test JVM maps the two names to 127.0.0.1 (-Djdk.net.hosts.file) and trusts the
// certificate through the trust store that -Djavax.net.ssl.trustStore names, written here.
package net.solvivia.app.host

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps rides by session id and answers both WebSocket rooms and two POST routes through one
 * dispatcher, recording every parsed message in received, including first messages that fail to
 * authenticate. A validator socket must first send tracking.auth with a session id and token that
 * match openRide, and then gets tracking.ready plus a tracking.promoted carrying the train path
 * and a fresh ticket. The train socket spends that ticket with train.auth: it is removed on use,
 * so each ticket admits one socket. Any other first message closes the socket with 4401. After
 * that, gps and radio messages are acked, and replay batches ack their highest seq or sequence, or
 * 0 when the batch is empty. The stop route needs the ride's Bearer token (else 401), and a
 * receipt needs the registered receipt_token (else 404).
 */
class TrackingServerStandIn : AutoCloseable {
    private class Ride(val sessionId: String, val trainRunId: String, val token: String) {
        @Volatile
        var socket: WebSocket? = null
    }

    private val rides = ConcurrentHashMap<String, Ride>()
    private val tickets = ConcurrentHashMap<String, Ride>()
    private val deliveries = ConcurrentHashMap<String, String>()
    private val server = MockWebServer()

    /** Every message and request the server took, in order; HTTP calls get an "http" type. */
    val received: MutableList<JSONObject> = CopyOnWriteArrayList()

    fun start(): TrackingServerStandIn {
        server.useHttps(serverCertificates.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    /** Opens a ride as the web app would have before handing its token to the app. */
    fun openRide(sessionId: String, trainRunId: String, token: String) {
        rides[sessionId] = Ride(sessionId, trainRunId, token)
    }

    fun registerDelivery(deliveryId: String, receiptToken: String) {
        deliveries[deliveryId] = receiptToken
    }

    /** Sends a message to the ride's current socket: the train room once promoted. */
    fun push(sessionId: String, message: JSONObject): Boolean = rides[sessionId]?.socket?.send(message.toString()) == true

    fun received(type: String): List<JSONObject> = received.filter { it.optString("type") == type }

    override fun close() = server.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        val parts = path.trim('/').split('/')
        return when {
            path == "/api/ws/tracking/validate" -> MockResponse().withWebSocketUpgrade(room(validator = true))
            path.startsWith("/api/ws/trains/") -> MockResponse().withWebSocketUpgrade(room(validator = false))
            request.method == "POST" && parts.size == 5 && path.startsWith("/api/tracking/sessions/") && parts[4] == "stop" -> {
                val ride = rides[parts[3]]
                if (ride == null || request.getHeader("Authorization") != "Bearer ${ride.token}") return MockResponse().setResponseCode(401)
                received += JSONObject(request.body.readUtf8()).put("type", "http.stop").put("session_id", ride.sessionId)
                MockResponse().setResponseCode(204)
            }
            request.method == "POST" && parts.size == 5 && path.startsWith("/api/notifications/deliveries/") &&
                parts[4] in setOf("received", "clicked") -> {
                val token = runCatching { JSONObject(request.body.readUtf8()).getString("receipt_token") }.getOrNull()
                if (token == null || deliveries[parts[3]] != token) return MockResponse().setResponseCode(404)
                received += JSONObject().put("type", "http.receipt").put("delivery_id", parts[3]).put("kind", parts[4])
                MockResponse().setResponseCode(204)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** The validator authenticates with the ride's token; the train room with a ticket. */
    private fun room(validator: Boolean) = object : WebSocketListener() {
        private var ride: Ride? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            received += message
            val type = message.optString("type")
            if (ride == null) {
                val authed = if (validator && type == "tracking.auth") {
                    rides[message.optString("session_id")]?.takeIf { it.token == message.optString("token") }
                } else if (!validator && type == "train.auth") {
                    tickets.remove(message.optString("ticket"))
                } else {
                    null
                }
                if (authed == null) {
                    webSocket.close(4401, "unauthorized")
                    return
                }
                ride = authed
                authed.socket = webSocket
                if (validator) {
                    val ticket = UUID.randomUUID().toString()
                    tickets[ticket] = authed
                    webSocket.send(JSONObject().put("type", "tracking.ready").toString())
                    webSocket.send(
                        JSONObject().put("type", "tracking.promoted")
                            .put("ws_path", "/api/ws/trains/${authed.trainRunId}")
                            .put("ticket", ticket).toString(),
                    )
                } else {
                    webSocket.send(JSONObject().put("type", "train.ready").toString())
                }
                return
            }
            // control.status, clock.sample and rail.deviation_hint are recorded only.
            val answer = when (type) {
                "gps.live" -> JSONObject().put("type", "gps.ack").put("seq", message.optLong("seq"))
                "gps.replay" -> JSONObject().put("type", "gps.replay.ack")
                    .put("ack_through", maxOf(message.optJSONArray("points"), "seq"))
                "radio.snapshot" -> JSONObject().put("type", "radio.ack").put("sequence", message.optLong("sequence"))
                "radio.replay" -> JSONObject().put("type", "radio.replay.ack")
                    .put("ack_through", maxOf(message.optJSONArray("observations"), "sequence"))
                "tracking.stop" -> JSONObject().put("type", "tracking.stopped")
                else -> null
            }
            answer?.let { webSocket.send(it.toString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = Unit
    }

    private fun maxOf(items: JSONArray?, key: String): Long =
        (0 until (items?.length() ?: 0)).maxOfOrNull { items!!.getJSONObject(it).optLong(key) } ?: 0L

    private companion object {
        val serverCertificates: HandshakeCertificates by lazy {
            val certificate = HeldCertificate.Builder()
                .addSubjectAlternativeName("live.tracking.example")
                .addSubjectAlternativeName("live.trainwatch.example")
                .build()
            val trustStore = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("tracking-server", certificate.certificate)
            }
            val password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()
            File(System.getProperty("javax.net.ssl.trustStore")).outputStream().use { trustStore.store(it, password) }
            HandshakeCertificates.Builder().heldCertificate(certificate).build()
        }
    }
}
