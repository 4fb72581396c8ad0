package net.solvivia.app

/**
 * Filtering of raw RSSI readings; an individual RSSI field is not guaranteed to be a valid dBm value.
 */
object RadioSignalMath {
    const val MIN_PLAUSIBLE_RSSI_DBM = -127
    /**
     * Zero and positive readings fall outside the range and are discarded.
     */
    const val MAX_PLAUSIBLE_RSSI_DBM = -1

    /** Keeps every value within the plausible dBm range, in input order, without truncation. */
    fun plausibleRssi(values: Iterable<Int>): List<Int> =
        values.filter { it in MIN_PLAUSIBLE_RSSI_DBM..MAX_PLAUSIBLE_RSSI_DBM }
}
