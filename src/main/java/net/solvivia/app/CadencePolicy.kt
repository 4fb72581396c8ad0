/*
 * Maps server-reported presence, contribution state, GPS mode and interval onto a tracking
 * cadence. The branches are checked in order, so a station-idle or long-dwell mode overrides
 * presence entirely.
 */
package net.solvivia.app

internal object CadencePolicy {
    fun resolve(
        presenceState: String?,
        contributionState: String?,
        gpsIntervalSeconds: Int?,
        gpsMode: String? = null,
        gpsAccuracyMaxM: Double? = null,
    ): TrackingCadence {
        // A null presence counts as "LOCATING", so it goes to the not-on-board branch.
        val presence = presenceState ?: "LOCATING"
        val mode = gpsMode ?: "NORMAL"
        return when {
            mode == "STATION_IDLE" || mode == "LONG_DWELL" -> {
                // The interval is clamped to 30–120 s, so 10 becomes 30 s and null becomes 60 s.
                // Both intervals are equal, and the caller's accuracy is used only here.
                val seconds = (gpsIntervalSeconds ?: 60).coerceIn(30, 120)
                TrackingCadence(
                    gpsActive = true,
                    gpsIntervalMs = seconds * 1000L,
                    gpsMinIntervalMs = seconds * 1000L,
                    gpsAccuracyMaxM = gpsAccuracyMaxM ?: 20.0,
                    mode = mode,
                )
            }
            presence != "ON_BOARD" -> {
                // The interval is clamped to 3–120 s, so null becomes 4 s and 300 becomes 120 s.
                val seconds = (gpsIntervalSeconds ?: 4).coerceIn(3, 120)
                TrackingCadence(gpsActive = true, gpsIntervalMs = seconds * 1000L, gpsMinIntervalMs = 2_000L, mode = mode)
            }
            // When on board and contributing, a fixed 4 s interval ignores the server value. Any
            // other on-board state turns GPS off.
            contributionState == "ACTIVE" || contributionState == "WAKING" ->
                TrackingCadence(gpsActive = true, gpsIntervalMs = 4_000L, gpsMinIntervalMs = 2_000L, mode = mode)
            else ->
                TrackingCadence(gpsActive = false, gpsIntervalMs = 60_000L, gpsMinIntervalMs = 30_000L, mode = mode)
        }
    }
}
