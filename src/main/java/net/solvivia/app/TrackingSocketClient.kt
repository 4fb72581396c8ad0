/*
 * Keeps a WebSocket link open for one tracking session. It first opens a validation socket that
 * authenticates with the session token; when the server sends a promotion, it opens a second
 * socket from the given path and ticket and switches to it once that socket reports ready.
 * Outgoing points, radio snapshots, status and stop messages go through whichever socket is
 * current. Incoming acks remove entries from TrackingStore, and other messages go to the
 * constructor callbacks. Mutable fields shared by the listener callbacks hold the phase, the
 * current sockets, the saved promotion and the reconnect state, and an unexpected close schedules
 * a single delayed reconnect.
 */
package net.solvivia.app

import android.os.SystemClock
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The listener methods call sessionProvider again on each event, so any event captured for a
 * session that is no longer current is ignored instead of touching the store or the callbacks.
 */
class TrackingSocketClient(
    private val sessionProvider: () -> TrackingStore.Session?,
    private val store: TrackingStore,
    private val onControl: (JSONObject) -> Unit,
    private val onPointAck: (JSONObject) -> Unit,
    private val onRadioAck: (JSONObject) -> Unit,
    private val onRouteUpdate: (JSONObject) -> Unit,
    private val onEnded: (String) -> Unit,
    private val onError: (String, String?) -> Unit,
) {
    /**
     * Both sockets share this client. The 20 s ping surfaces dead connections through onFailure,
     * and close() shuts down its dispatcher, so the instance cannot reconnect after that.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(12, TimeUnit.SECONDS)
        .build()

    private var socket: WebSocket? = null
    private var validatorSocket: WebSocket? = null
    /**
     * Holds the last tracking.promoted message, so connect() can go straight to the train socket.
     * It is cleared when that socket closes before becoming ready, and on a session switch.
     */
    private var promotion: JSONObject? = null
    private var activeSessionId: String? = null
    /**
     * Moves from DISCONNECTED to VALIDATING to TRAIN. TRAIN gates deviation hints and how
     * handleClose treats stray closes.
     */
    private var phase = "DISCONNECTED"
    private var closedByClient = false
    /**
     * Set while a delayed reconnect thread is pending, so repeated close events start only one.
     */
    private var reconnecting = false

    /**
     * A repeat call with the same id returns early, so repeated connect() calls keep the live
     * sockets. The fields are cleared before the old sockets are closed, so their close callbacks
     * no longer find them as current.
     */
    @Synchronized
    fun resetForSession(sessionId: String) {
        if (activeSessionId == sessionId) return
        activeSessionId = sessionId
        promotion = null
        phase = "DISCONNECTED"
        reconnecting = false
        closedByClient = false
        val oldSocket = socket
        val oldValidatorSocket = validatorSocket
        socket = null
        validatorSocket = null
        oldSocket?.close(1000, "session_switch")
        // While validating, both fields point to the same socket, so the identity check avoids
        // closing it twice.
        if (oldValidatorSocket !== oldSocket) {
            oldValidatorSocket?.close(1000, "session_switch")
        }
    }

    /**
     * Does nothing without a session or after close(). A saved promotion skips validation, and
     * previous is null so the new train socket becomes current at once.
     */
    fun connect() {
        val session = sessionProvider() ?: return
        if (closedByClient) return
        if (activeSessionId != session.sessionId) {
            resetForSession(session.sessionId)
        }
        promotion?.let {
            connectTrain(it, null, session.sessionId)
            return
        }
        connectValidator()
    }

    /**
     * Terminal for this instance: only resetForSession with a different id clears closedByClient,
     * and the shut-down executor is not restarted.
     */
    fun close() {
        closedByClient = true
        socket?.close(1000, "client_close")
        validatorSocket?.close(1000, "client_close")
        socket = null
        validatorSocket = null
        client.dispatcher.executorService.shutdown()
    }

    /**
     * optLong returns 0 for a missing seq, so points without a positive seq are refused. A true
     * result only means the frame was queued.
     */
    fun sendLive(point: JSONObject): Boolean {
        val ws = socket ?: return false
        val seq = point.optLong("seq")
        if (seq <= 0) return false
        return ws.send(JSONObject()
            .put("type", "gps.live")
            .put("seq", seq)
            .put("point", point)
            .toString())
    }

    /**
     * Uses the same rule as sendLive, applied to the "sequence" field.
     */
    fun sendRadio(observation: JSONObject): Boolean {
        val ws = socket ?: return false
        val sequence = observation.optLong("sequence")
        if (sequence <= 0) return false
        return ws.send(JSONObject()
            .put("type", "radio.snapshot")
            .put("sequence", sequence)
            .put("snapshot", observation)
            .toString())
    }

    fun sendControl(
        batteryLevel: Double?,
        charging: Boolean?,
        pageVisible: Boolean,
    ): Boolean {
        val ws = socket ?: return false
        // Unknown battery and charging values are sent as JSON null, so both keys are always
        // present.
        return ws.send(JSONObject()
            .put("type", "control.status")
            .put("battery_level", batteryLevel ?: JSONObject.NULL)
            .put("charging", charging ?: JSONObject.NULL)
            .put("page_visible", pageVisible)
            .toString())
    }

    fun sendDeviationHint(
        distanceMeters: Double,
        accuracyMeters: Double?,
        durationMs: Long,
    ): Boolean {
        val ws = socket ?: return false
        // Deviation hints are sent only on the promoted train socket.
        if (phase != "TRAIN") return false
        return ws.send(JSONObject()
            .put("type", "rail.deviation_hint")
            .put("distance_m", distanceMeters)
            .put("accuracy_m", accuracyMeters ?: JSONObject.NULL)
            .put("duration_ms", durationMs)
            .toString())
    }

    fun sendStop(reason: String): Boolean {
        // Comparing with true turns a missing socket into false.
        return socket?.send(JSONObject()
            .put("type", "tracking.stop")
            .put("reason", reason)
            .toString()) == true
    }

    private fun wsBaseUrl(): String {
        return "wss://live.tracking.example"
    }

    private fun connectValidator() {
        val session = sessionProvider() ?: return
        phase = "VALIDATING"
        val request = Request.Builder()
            .url("${wsBaseUrl()}/api/ws/tracking/validate")
            .build()
        val ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
                validatorSocket = webSocket
                // Authenticates with the token and session id captured when this connection
                // started, not the provider's current session.
                webSocket.send(JSONObject()
                    .put("type", "tracking.auth")
                    .put("token", session.token)
                    .put("session_id", session.sessionId)
                    .toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleMessage(webSocket, JSONObject(text), false, session.sessionId)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handleClose(webSocket, session.sessionId)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Errors are reported only while this socket's session is still the active one.
                if (sessionProvider()?.sessionId == session.sessionId) onError("tracking_ws_validator_failed", t.message)
                handleClose(webSocket, session.sessionId)
            }
        })
        socket = ws
        validatorSocket = ws
    }

    private fun connectTrain(promoted: JSONObject, previous: WebSocket?, sessionId: String) {
        val path = promoted.optString("ws_path")
        val ticket = promoted.optString("ticket")
        if (path.isBlank() || ticket.isBlank()) return
        val request = Request.Builder()
            .url("${wsBaseUrl()}$path")
            .build()
        // Tells the close callbacks whether the switch completed. A close before ready drops the
        // saved promotion, so the next connect() goes back through validation.
        var ready = false
        val ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject()
                    .put("type", "train.auth")
                    .put("ticket", ticket)
                    .toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (sessionProvider()?.sessionId != sessionId) return
                val message = JSONObject(text)
                // Only on train.ready does this socket take over sending. Then the validator is
                // closed and the full backlog, including older points, is replayed here.
                if (message.optString("type") == "train.ready") {
                    ready = true
                    phase = "TRAIN"
                    socket = webSocket
                    previous?.close(1000, "promoted")
                    validatorSocket = null
                    replayBacklog(webSocket, true, sessionId)
                    return
                }
                handleMessage(webSocket, message, true, sessionId)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!ready) promotion = null
                handleClose(webSocket, sessionId)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!ready) promotion = null
                if (sessionProvider()?.sessionId == sessionId) onError("tracking_ws_train_failed", t.message)
                handleClose(webSocket, sessionId)
            }
        })
        // While promoting from a validator, that validator stays current until train.ready. On a
        // reconnect from a saved promotion there is no previous socket, so this one is used
        // immediately.
        if (previous == null) socket = ws
    }

    private fun handleMessage(
        webSocket: WebSocket,
        message: JSONObject,
        trainRoom: Boolean,
        sessionId: String,
    ) {
        if (sessionProvider()?.sessionId != sessionId) return
        when (message.optString("type")) {
            "clock.challenge" -> webSocket.send(JSONObject()
                .put("type", "clock.sample")
                .put("challenge_id", message.optString("challenge_id"))
                .put("client_wall_ms", System.currentTimeMillis())
                .put("client_mono_ms", SystemClock.elapsedRealtime().toDouble())
                .toString())

            "tracking.promoted" -> {
                promotion = message
                connectTrain(message, webSocket, sessionId)
            }

            "tracking.ready" -> replayBacklog(webSocket, false, sessionId)
            "gps.ack" -> {
                val seq = message.optLong("seq")
                // A single ack drops one point by seq, while gps.replay.ack drops every point up
                // to ack_through.
                if (seq > 0) store.dropPointSeq(seq)
                onPointAck(message)
            }
            "gps.replay.ack" -> store.dropPointsThrough(message.optLong("ack_through"))
            "tracking.control" -> {
                // The presence of a session_ended object ends the session with its reason. Any
                // other control message goes to onControl.
                if (message.optJSONObject("session_ended") != null) {
                    onEnded(message.optJSONObject("session_ended")?.optString("reason") ?: "server_session_ended")
                } else {
                    onControl(message)
                }
            }

            "contribution.assignment" -> onControl(message)
            "radio.ack" -> {
                // Reads "sequence" and falls back to "seq", so {"seq":42} drops observation 42.
                val sequence = message.optLong("sequence", message.optLong("seq"))
                if (sequence > 0) {
                    store.dropRadioObservationSeq(sequence)
                }
                onRadioAck(message)
            }
            "radio.replay.ack" -> {
                val ackThrough = message.optLong("ack_through")
                store.dropRadioObservationsThrough(ackThrough)
                onRadioAck(message)
            }
            "route.update" -> onRouteUpdate(message)
            "tracking.stopped" -> onEnded("server_session_ended")
        }
    }

    /**
     * Points and observations are only peeked, up to 5000 each, and leave the store only when
     * acked, so a reconnect replays anything still unacknowledged.
     */
    private fun replayBacklog(webSocket: WebSocket, trainRoom: Boolean, sessionId: String) {
        if (sessionProvider()?.sessionId != sessionId) return
        val points = store.peekPoints(5_000)
        if (points.length() > 0) {
            // The newest point goes out live; older ones are replayed in chunks only in the train room.
            val latest = points.getJSONObject(points.length() - 1)
            webSocket.send(JSONObject()
                .put("type", "gps.live")
                .put("seq", latest.optLong("seq"))
                .put("point", latest)
                .toString())
            // With 250 points, index 249 is sent live and chunks cover 0–99, 100–199 and 200–248.
            // The newest point is never repeated in a chunk.
            if (trainRoom && points.length() > 1) {
                var index = 0
                while (index < points.length() - 1) {
                    val chunk = JSONArray()
                    val end = minOf(index + 100, points.length() - 1)
                    for (i in index until end) {
                        val point = points.getJSONObject(i)
                        chunk.put(JSONObject().put("seq", point.optLong("seq")).put("point", point))
                    }
                    webSocket.send(JSONObject().put("type", "gps.replay").put("points", chunk).toString())
                    index = end
                }
            }
        }
        val radio = store.peekRadioObservations(5_000)
        // Radio observations are replayed in chunks of 100 on both validator and train sockets.
        var index = 0
        while (index < radio.length()) {
            val chunk = JSONArray()
            val end = minOf(index + 100, radio.length())
            for (i in index until end) chunk.put(radio.getJSONObject(i))
            webSocket.send(JSONObject().put("type", "radio.replay").put("observations", chunk).toString())
            index = end
        }
    }

    private fun handleClose(webSocket: WebSocket, sessionId: String) {
        if (sessionProvider()?.sessionId != sessionId) return
        // Once promoted, a close from a non-current socket, such as the retired validator, only
        // clears its reference and never triggers a reconnect.
        if (phase == "TRAIN" && socket !== webSocket) {
            if (validatorSocket === webSocket) validatorSocket = null
            return
        }
        if (socket === webSocket) socket = null
        if (validatorSocket === webSocket) validatorSocket = null
        // No reconnect after close(), without a session, or while one is already pending.
        if (closedByClient || sessionProvider() == null || reconnecting) return
        reconnecting = true
        // Waits 1.5 s and reconnects only if the same session is still active. The finally block
        // clears the flag even if connect() throws.
        Thread {
            try {
                Thread.sleep(1_500)
                if (!closedByClient) {
                    val currentSession = sessionProvider()
                    if (currentSession?.sessionId == sessionId) {
                        connect()
                    }
                }
            } finally {
                reconnecting = false
            }
        }.start()
    }
}
