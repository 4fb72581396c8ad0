/*
 * Keeps push settings in a private shared-preferences file: an enabled flag, an optional token,
 * and an installation id created on first use. Writes use apply, which updates the in-memory
 * values right away and saves them to disk in the background.
 */
package net.solvivia.app

import android.content.Context

import java.util.UUID

/** Push registration state kept in shared preferences. */
class PushTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("solvivia_push", Context.MODE_PRIVATE)

    fun enabled(): Boolean = prefs.getBoolean("enabled", false)
    fun setEnabled(value: Boolean) = prefs.edit().putBoolean("enabled", value).apply()

    /**
     * A blank stored token reads as null, matching setToken, which removes the key rather than
     * storing a blank value.
     */
    fun token(): String? = prefs.getString("token", null)?.takeIf { it.isNotBlank() }
    fun setToken(value: String?) {
        val editor = prefs.edit()
        if (value.isNullOrBlank()) editor.remove("token") else editor.putString("token", value)
        editor.apply()
    }

    /** Random per-install id, created on first use and then reused. */
    fun installationId(): String {
        val existing = prefs.getString("installation_id", null)
        // A blank stored id counts as absent and is replaced by a new random UUID.
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString("installation_id", created).apply()
        return created
    }
}
