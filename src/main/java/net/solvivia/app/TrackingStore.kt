/*
 * Keeps the state of a tracking session and related app data in one private SharedPreferences
 * store and two append-only JSON-lines files. Session identity, the encrypted token, sequence
 * counters, the radio secret and policy, crash diagnostics, favorites and geofence bookkeeping
 * live in preferences, while location points and radio observations are buffered one JSON object
 * per line. Callers append records, read a prefix with a peek method, then remove the uploaded
 * ones by raw line count, by exact sequence, or by everything up to a sequence. pointLock guards
 * the point file and its counter, and radioLock guards the radio file, secret and counter. Saving
 * a different session id resets the radio stream, and clearing a session wipes the tracking keys
 * and both files.
 */
package net.solvivia.app

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class TrackingStore(context: Context) {
    /**
     * Snapshot rebuilt by session(); token is the decrypted value, and the four optional fields
     * are null when they were blank or never stored.
     */
    data class Session(
        val sessionId: String,
        val trainRunId: String,
        val token: String,
        val trainNumber: String? = null,
        val destinationName: String? = null,
        val plannedAlightingStopId: String? = null,
        val plannedAlightingStopName: String? = null,
    )

    /**
     * Clearing a session removes only the tracking.* keys listed in clearSessionPreferences, so
     * diagnostics, favorites, geofence keys and radio.permission_asked survive it.
     */
    private val prefs = context.getSharedPreferences("solvivia-native-v1", Context.MODE_PRIVATE)
    /**
     * Both buffers sit in app-private storage, one JSON object per newline-terminated line.
     */
    private val pointFile = File(context.filesDir, "tracking-points-v1.jsonl")
    private val radioFile = File(context.filesDir, "tracking-radio-v1.jsonl")
    /**
     * Most preference reads and writes happen outside these locks; the locks serialize only the
     * file work and the counters and secret they wrap.
     */
    private val pointLock = Any()
    private val radioLock = Any()

    fun saveSession(
        sessionId: String,
        trainRunId: String,
        token: String,
        trainNumber: String? = null,
        destinationName: String? = null,
        plannedAlightingStopId: String? = null,
        plannedAlightingStopName: String? = null,
    ) {
        /**
         * Read before editing so a change of session id can be detected below.
         */
        val previousSessionId = prefs.getString("tracking.session_id", null)
        /**
         * Blank optional values become null, and putString with null removes the key, so stale
         * context from an earlier session does not linger.
         */
        val editor = prefs.edit()
            .putString("tracking.session_id", sessionId)
            .putString("tracking.train_run_id", trainRunId)
            .putString("tracking.token", TokenCipher.encrypt(token))
            .putString("tracking.train_number", trainNumber?.takeIf { it.isNotBlank() })
            .putString("tracking.destination_name", destinationName?.takeIf { it.isNotBlank() })
            .putString("tracking.alighting_stop_id", plannedAlightingStopId?.takeIf { it.isNotBlank() })
            .putString("tracking.alighting_stop_name", plannedAlightingStopName?.takeIf { it.isNotBlank() })
        // A new session starts a fresh radio stream: new secret, reset sequence, no policy, no buffered observations.
        if (previousSessionId != sessionId) {
            // Encoded with NO_WRAP so the stored string carries no line breaks.
            val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
            editor
                .putString("tracking.radio_session_secret", Base64.encodeToString(secret, Base64.NO_WRAP))
                .putLong("tracking.radio_stream_seq", 0L)
                .remove("tracking.radio_policy")
            // The file is deleted at once under the lock, while the preference edits are only
            // queued by the apply below.
            synchronized(radioLock) { radioFile.delete() }
        }
        /**
         * apply writes asynchronously, but later reads in this process already see the new values.
         */
        editor.apply()
    }

    fun session(): Session? {
        // A missing id or run id, or a token that fails to decrypt, makes the whole session
        // absent.
        val sessionId = prefs.getString("tracking.session_id", null) ?: return null
        val trainRunId = prefs.getString("tracking.train_run_id", null) ?: return null
        val encryptedToken = prefs.getString("tracking.token", null)
        val token = TokenCipher.decrypt(encryptedToken) ?: return null
        return Session(
            sessionId,
            trainRunId,
            token,
            prefs.getString("tracking.train_number", null),
            prefs.getString("tracking.destination_name", null),
            prefs.getString("tracking.alighting_stop_id", null),
            prefs.getString("tracking.alighting_stop_name", null),
        )
    }

    /**
     * Overwrites all four fields together; passing null or blank for one clears it, while the id,
     * run id and token stay untouched.
     */
    fun updateTrackingContext(
        trainNumber: String?,
        destinationName: String?,
        plannedAlightingStopId: String?,
        plannedAlightingStopName: String?,
    ) {
        prefs.edit()
            .putString("tracking.train_number", trainNumber?.takeIf { it.isNotBlank() })
            .putString("tracking.destination_name", destinationName?.takeIf { it.isNotBlank() })
            .putString("tracking.alighting_stop_id", plannedAlightingStopId?.takeIf { it.isNotBlank() })
            .putString("tracking.alighting_stop_name", plannedAlightingStopName?.takeIf { it.isNotBlank() })
            .apply()
    }

    fun updateTrainRunId(trainRunId: String) {
        // A blank id is ignored, keeping the previous run id.
        if (trainRunId.isNotBlank()) {
            prefs.edit()
                .putString("tracking.train_run_id", trainRunId)
                .apply()
        }
    }

    /**
     * Uses apply for the preferences, so the removal reaches disk asynchronously.
     */
    fun clearSession() {
        clearSessionPreferences(committed = false)
        synchronized(pointLock) { pointFile.delete() }
        synchronized(radioLock) { radioFile.delete() }
    }

    fun clearSessionAfterCrash() {
        // commit blocks until the removal is on disk, so it still holds if the process dies right
        // after.
        clearSessionPreferences(committed = true)
        synchronized(pointLock) { pointFile.delete() }
        synchronized(radioLock) { radioFile.delete() }
    }

    private fun clearSessionPreferences(committed: Boolean) {
        val editor = prefs.edit()
            .remove("tracking.session_id")
            .remove("tracking.train_run_id")
            .remove("tracking.token")
            .remove("tracking.train_number")
            .remove("tracking.destination_name")
            .remove("tracking.alighting_stop_id")
            .remove("tracking.alighting_stop_name")
            .remove("tracking.runtime_status")
            .remove("tracking.stream_seq")
            .remove("tracking.radio_stream_seq")
            .remove("tracking.radio_session_secret")
            .remove("tracking.radio_policy")
        // commit is synchronous and returns whether the write succeeded; apply returns
        // immediately.
        if (committed) editor.commit() else editor.apply()
    }

    /**
     * Only the latest crash is kept. The stack is capped at 12,000 characters and the message at
     * 1,000, and commit persists them before a crashing process exits.
     */
    fun recordNativeCrash(throwable: Throwable) {
        val stack = StringWriter().also {
            throwable.printStackTrace(PrintWriter(it))
        }.toString().take(12_000)
        prefs.edit()
            .putLong("diagnostics.last_crash_time_ms", System.currentTimeMillis())
            .putString("diagnostics.last_crash_type", throwable.javaClass.name)
            .putString("diagnostics.last_crash_message", throwable.message.orEmpty().take(1_000))
            .putString("diagnostics.last_crash_stack", stack)
            .commit()
    }

    fun lastNativeCrash(): JSONObject? {
        val timeMs = prefs.getLong("diagnostics.last_crash_time_ms", 0L)
        // A time of 0 or less means no crash is recorded.
        if (timeMs <= 0L) return null
        return JSONObject()
            .put("time_ms", timeMs)
            .put("type", prefs.getString("diagnostics.last_crash_type", "Native crash"))
            .put("message", prefs.getString("diagnostics.last_crash_message", ""))
            .put("stack", prefs.getString("diagnostics.last_crash_stack", ""))
    }

    fun clearNativeCrash() {
        prefs.edit()
            .remove("diagnostics.last_crash_time_ms")
            .remove("diagnostics.last_crash_type")
            .remove("diagnostics.last_crash_message")
            .remove("diagnostics.last_crash_stack")
            .apply()
    }

    fun setRuntimeStatus(value: JSONObject) {
        prefs.edit().putString("tracking.runtime_status", value.toString()).apply()
    }

    fun runtimeStatus(): JSONObject {
        // A missing or corrupt value yields an empty object instead of an exception.
        return runCatching { JSONObject(prefs.getString("tracking.runtime_status", "{}") ?: "{}") }
            .getOrElse { JSONObject() }
    }

    /**
     * Read, increment and commit happen under pointLock, so two callers never receive the same
     * number; after a clear the counter restarts and the first call returns 1.
     */
    fun nextSequence(): Long {
        synchronized(pointLock) {
            val next = prefs.getLong("tracking.stream_seq", 0L) + 1L
            prefs.edit().putLong("tracking.stream_seq", next).commit()
            return next
        }
    }

    /**
     * Removes every line whose "seq" equals the argument by rewriting the file; lines with seqs 3,
     * 4, 5 and seq 4 leave 3 and 5.
     */
    fun dropPointSeq(seq: Long) {
        synchronized(pointLock) {
            if (seq <= 0L || !pointFile.exists()) return
            // Unparseable lines are kept.
            val remaining = pointFile.readLines()
                .filter { line -> runCatching { JSONObject(line).optLong("seq", 0L) != seq }.getOrDefault(true) }
            // An emptied buffer is deleted rather than left as an empty file, so exists() doubles
            // as "has data".
            if (remaining.isEmpty()) pointFile.delete()
            else pointFile.writeText(remaining.joinToString(separator = "\n", postfix = "\n"))
        }
    }

    /**
     * Keeps only lines with a "seq" above the argument; seqs 3, 4, 5 through 4 leave 5.
     */
    fun dropPointsThrough(seq: Long) {
        synchronized(pointLock) {
            if (seq <= 0L || !pointFile.exists()) return
            val remaining = pointFile.readLines()
                .filter { line -> runCatching { JSONObject(line).optLong("seq", Long.MAX_VALUE) > seq }.getOrDefault(true) }
            if (remaining.isEmpty()) pointFile.delete()
            else pointFile.writeText(remaining.joinToString(separator = "\n", postfix = "\n"))
        }
    }

    fun appendPoint(point: JSONObject) {
        synchronized(pointLock) {
            // Recreates the directory if it is missing before appending.
            pointFile.parentFile?.mkdirs()
            pointFile.appendText(point.toString() + "\n")
        }
    }

    /**
     * Returns at most limit parsed objects from the start of the file; useLines reads lazily and
     * closes the file afterwards.
     */
    fun peekPoints(limit: Int = 100): JSONArray {
        val result = JSONArray()
        synchronized(pointLock) {
            if (!pointFile.exists()) return result
            pointFile.useLines { lines ->
                lines.take(limit).forEach { line ->
                    runCatching { result.put(JSONObject(line)) }
                }
            }
        }
        return result
    }

    /**
     * Drops the first count raw lines, parseable or not; a count at or above the line total
     * deletes the file.
     */
    fun dropPoints(count: Int) {
        synchronized(pointLock) {
            if (count <= 0 || !pointFile.exists()) return
            val remaining = pointFile.readLines().drop(count)
            if (remaining.isEmpty()) pointFile.delete()
            else pointFile.writeText(remaining.joinToString(separator = "\n", postfix = "\n"))
        }
    }

    fun bufferedPointCount(): Int = synchronized(pointLock) {
        // Counts raw lines, including any that would not parse.
        if (!pointFile.exists()) 0 else pointFile.useLines { it.count() }
    }

    /**
     * A stored secret is reused only if it decodes to at least 16 bytes.
     */
    fun radioSessionSecret(): ByteArray {
        synchronized(radioLock) {
            val stored = prefs.getString("tracking.radio_session_secret", null)
            if (!stored.isNullOrBlank()) {
                // runCatching turns a malformed Base64 string into an empty array, which then
                // fails the length check.
                val secret = runCatching { Base64.decode(stored, Base64.NO_WRAP) }.getOrNull() ?: ByteArray(0)
                if (secret.size >= 16) return secret
            }
            // Missing, undecodable or too short: replace with a fresh secret.
            return createRadioSessionSecretLocked()
        }
    }

    // Caller must hold radioLock.
    private fun createRadioSessionSecretLocked(): ByteArray {
        // commit persists the secret before it is returned, so later reads see the same bytes.
        val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
        prefs.edit()
            .putString("tracking.radio_session_secret", Base64.encodeToString(secret, Base64.NO_WRAP))
            .commit()
        return secret
    }

    /**
     * A separate counter from nextSequence; saveSession resets it to 0 for a new session id, so
     * the first call then returns 1.
     */
    fun nextRadioSequence(): Long {
        synchronized(radioLock) {
            val next = prefs.getLong("tracking.radio_stream_seq", 0L) + 1L
            prefs.edit().putLong("tracking.radio_stream_seq", next).commit()
            return next
        }
    }

    fun appendRadioObservation(observation: JSONObject) {
        synchronized(radioLock) {
            // Recreates the directory if it is missing before appending.
            radioFile.parentFile?.mkdirs()
            radioFile.appendText(observation.toString() + "\n")
        }
    }

    /**
     * Same rules as peekPoints: at most limit lines read, unparseable ones skipped but counted.
     */
    fun peekRadioObservations(limit: Int = 100): JSONArray {
        val result = JSONArray()
        synchronized(radioLock) {
            if (!radioFile.exists()) return result
            radioFile.useLines { lines ->
                lines.take(limit).forEach { line ->
                    runCatching { result.put(JSONObject(line)) }
                }
            }
        }
        return result
    }

    /**
     * Matches the "sequence" field, not "seq" as in the point buffer; lines without it read as 0
     * and are kept.
     */
    fun dropRadioObservationSeq(seq: Long) {
        synchronized(radioLock) {
            if (seq <= 0L || !radioFile.exists()) return
            val remaining = radioFile.readLines()
                .filter { runCatching { JSONObject(it).optLong("sequence", 0L) != seq }.getOrDefault(true) }
            if (remaining.isEmpty()) radioFile.delete()
            else radioFile.writeText(remaining.joinToString(separator = "\n", postfix = "\n"))
        }
    }

    /**
     * Lines without "sequence" default to Long.MAX_VALUE and are kept; sequences 7, 8, 9 through 8
     * leave 9.
     */
    fun dropRadioObservationsThrough(seq: Long) {
        synchronized(radioLock) {
            if (seq <= 0L || !radioFile.exists()) return
            val remaining = radioFile.readLines()
                .filter { runCatching { JSONObject(it).optLong("sequence", Long.MAX_VALUE) > seq }.getOrDefault(true) }
            if (remaining.isEmpty()) radioFile.delete()
            else radioFile.writeText(remaining.joinToString(separator = "\n", postfix = "\n"))
        }
    }

    /**
     * Counts raw lines, including any that would not parse.
     */
    fun bufferedRadioCount(): Int = synchronized(radioLock) {
        if (!radioFile.exists()) 0 else radioFile.useLines { it.count() }
    }

    fun setRadioPolicy(policy: JSONObject?) {
        prefs.edit().apply {
            // null removes the stored policy, so radioPolicy() then returns null.
            if (policy == null) remove("tracking.radio_policy") else putString("tracking.radio_policy", policy.toString())
            apply()
        }
    }

    /**
     * Returns null both when no policy is stored and when the stored text is not valid JSON.
     */
    fun radioPolicy(): JSONObject? = runCatching {
        prefs.getString("tracking.radio_policy", null)?.let(::JSONObject)
    }.getOrNull()

    /**
     * A one-time flag that clearing a session does not reset.
     */
    fun radioPermissionAsked(): Boolean = prefs.getBoolean("radio.permission_asked", false)

    fun markRadioPermissionAsked() {
        prefs.edit().putBoolean("radio.permission_asked", true).apply()
    }

    fun favorites(): List<FavoriteStation> {
        val raw = prefs.getString("geofence.favorites", "[]") ?: "[]"
        // If any element fails to parse, the whole list comes back empty.
        return runCatching {
            val values = JSONArray(raw)
            List(values.length()) { FavoriteStation.fromJson(values.getJSONObject(it)) }
        }.getOrElse { emptyList() }
    }

    fun addFavorite(station: FavoriteStation) {
        // Any entry with the same stopId is removed first, so the station appears once and moves
        // to the end.
        val current = favorites().filterNot { it.stopId == station.stopId }
        saveFavorites(current + station)
    }

    fun removeFavorite(stopId: String) {
        saveFavorites(favorites().filterNot { it.stopId == stopId })
    }

    /**
     * Rewrites the entire list as one JSON array string.
     */
    private fun saveFavorites(values: List<FavoriteStation>) {
        val array = JSONArray()
        values.forEach { array.put(it.toJson()) }
        prefs.edit().putString("geofence.favorites", array.toString()).apply()
    }

    fun geofenceEnabled(): Boolean = prefs.getBoolean("geofence.enabled", false)

    fun setGeofenceEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("geofence.enabled", enabled).apply()
    }

    /**
     * Per-stop key; 0 means the stop has never triggered a notification.
     */
    fun lastStationNotification(stopId: String): Long =
        prefs.getLong("geofence.last.$stopId", 0L)

    fun markStationNotification(stopId: String, timeMs: Long) {
        prefs.edit().putLong("geofence.last.$stopId", timeMs).apply()
    }

    fun markGeofenceRegistrationSuccess(count: Int) {
        // A negative count is stored as 0, and a successful registration clears any earlier error.
        prefs.edit()
            .putInt("geofence.registered_count", count.coerceAtLeast(0))
            .putLong("geofence.registered_at_ms", System.currentTimeMillis())
            .remove("geofence.last_error")
            .apply()
    }

    /**
     * The message is capped at 500 characters; the registered count drops to 0 while the last
     * success time is kept.
     */
    fun markGeofenceRegistrationError(message: String) {
        prefs.edit()
            .putInt("geofence.registered_count", 0)
            .putString("geofence.last_error", message.take(500))
            .apply()
    }

    fun geofenceRegisteredCount(): Int = prefs.getInt("geofence.registered_count", 0)

    fun geofenceRegisteredAtMs(): Long = prefs.getLong("geofence.registered_at_ms", 0L)

    fun geofenceLastError(): String? = prefs.getString("geofence.last_error", null)

    fun markGeofenceEnter(stopId: String) {
        // Only the most recent entry is kept; each call overwrites both values.
        prefs.edit()
            .putLong("geofence.last_enter_at_ms", System.currentTimeMillis())
            .putString("geofence.last_enter_stop_id", stopId)
            .apply()
    }

    fun geofenceLastEnterAtMs(): Long = prefs.getLong("geofence.last_enter_at_ms", 0L)

    fun geofenceLastEnterStopId(): String? = prefs.getString("geofence.last_enter_stop_id", null)

    /**
     * 0 means no reminder has been recorded.
     */
    fun geofencePermissionReminderAtMs(): Long =
        prefs.getLong("geofence.permission_reminder_at_ms", 0L)

    fun markGeofencePermissionReminder() {
        prefs.edit().putLong("geofence.permission_reminder_at_ms", System.currentTimeMillis()).apply()
    }
}
