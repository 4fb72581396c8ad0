package net.solvivia.app

/** GPS request cadence resolved by [CadencePolicy]; a null accuracy limit means no limit. */
data class TrackingCadence(
    val gpsActive: Boolean,
    val gpsIntervalMs: Long,
    val gpsMinIntervalMs: Long,
    val gpsAccuracyMaxM: Double? = null,
    val mode: String,
)
