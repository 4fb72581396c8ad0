package net.solvivia.app

/** A radio trigger queued by [RadioTriggerPolicy] until its due time. */
internal data class PendingRadioTrigger(val dueAtMs: Long, val trigger: String, val priority: Int)
