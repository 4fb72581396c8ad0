package net.solvivia.app

/**
 * Helpers for alert pushes: a safe in-app path and a stable notification id.
 */
internal object AlertPushContract {
    fun safeAppPath(value: String?): String {
        val candidate = value?.trim().orEmpty()
        // Any path not under /app/, including null or blank, falls back to the alert page.
        return if (candidate.startsWith("/app/")) candidate else "/app/?alert=1"
    }

    fun notificationId(tag: String): Int = tag.hashCode()
}
