package net.solvivia.app

/** A scheduled radio scan: what triggered it, when it runs, and whether it is periodic. */
data class RadioTriggerDecision(
    val trigger: String,
    val scheduledAtMs: Long,
    val isPeriodic: Boolean,
)
