/*
 * Decides when to take a radio observation by combining event triggers with a periodic baseline,
 * all under an hourly budget. Presence, alighting and GPS-speed callbacks queue named triggers.
 * Each trigger becomes one or more due times from the active policy's offsets, and near-duplicates
 * are debounced against entries already pending. due returns the highest-priority trigger whose
 * time has passed, or otherwise a baseline once its time has come and the last observation is not
 * too recent. markObserved must follow each observation so that the budget and the next baseline
 * advance, and all public methods share one instance lock.
 */
package net.solvivia.app

import java.util.ArrayDeque
import java.util.Locale
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class RadioTriggerPolicy {
    private var policy: RadioSamplingPolicy? = null
    /**
     * Long.MAX_VALUE means no baseline is scheduled; updatePolicy replaces it with the current
     * time when a policy arrives.
     */
    private var nextBaselineAtMs = Long.MAX_VALUE
    private var lastObservationAtMs = 0L
    private var latestPresenceState: String? = null
    private var latestAlightingState: String? = null
    /**
     * moving and stopped form a hysteresis: 3.0 m/s or more sets moving, and 0.7 m/s or less after
     * moving sets stopped. Speeds in between leave both unchanged.
     */
    private var moving = false
    private var stopped = false
    /**
     * Ordered by earliest due time and then by higher priority, so peek in due always sees the
     * earliest entry.
     */
    private val pending = PriorityQueue<PendingRadioTrigger>(
        compareBy<PendingRadioTrigger> { it.dueAtMs }.thenByDescending { it.priority },
    )
    /**
     * Times of observations within the last hour, oldest first; its size is compared with
     * maxObservationsPerHour.
     */
    private val observationTimes = ArrayDeque<Long>()

    /**
     * Drops the policy too, so nothing is queued or returned until updatePolicy is called again.
     */
    @Synchronized
    fun resetForSession() {
        policy = null
        nextBaselineAtMs = Long.MAX_VALUE
        lastObservationAtMs = 0L
        latestPresenceState = null
        latestAlightingState = null
        moving = false
        stopped = false
        pending.clear()
        observationTimes.clear()
    }

    /**
     * A null policy stops baselines and drops queued triggers, while a first policy makes a
     * baseline due at once. When only the interval changes, the baseline is rescheduled: for
     * example, last observation 100000 ms, new interval 60 s and now 130000 give max(130000,
     * 160000) = 160000.
     */
    @Synchronized
    fun updatePolicy(next: RadioSamplingPolicy?, nowMs: Long) {
        val previous = policy
        policy = next
        if (next == null) {
            nextBaselineAtMs = Long.MAX_VALUE
            pending.clear()
            return
        }
        if (previous == null || nextBaselineAtMs == Long.MAX_VALUE) {
            nextBaselineAtMs = nowMs
        } else if (previous.baselineIntervalSeconds != next.baselineIntervalSeconds) {
            // With no recorded observation, the existing baseline is kept unless now plus the new
            // interval is earlier.
            nextBaselineAtMs = if (lastObservationAtMs > 0L) {
                max(nowMs, lastObservationAtMs + next.baselineIntervalSeconds * 1_000L)
            } else {
                min(nextBaselineAtMs, nowMs + next.baselineIntervalSeconds * 1_000L)
            }
        }
    }

    /**
     * Blank is treated as null, and repeated states are ignored, so triggers fire only on
     * transitions. ON_BOARD queues BOARDING_CONFIRMED only after PROVISIONAL or
     * DEPARTURE_CANDIDATE, and unlisted states are only recorded.
     */
    @Synchronized
    fun onPresenceState(state: String?, nowMs: Long) {
        val normalized = state?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
        if (normalized == latestPresenceState) return
        val previous = latestPresenceState
        latestPresenceState = normalized
        when (normalized) {
            "ON_BOARD" -> if (previous == "PROVISIONAL" || previous == "DEPARTURE_CANDIDATE") {
                enqueue("BOARDING_CONFIRMED", nowMs)
            }
            "AT_STATION" -> enqueue("AT_STATION", nowMs)
            "STATION_TRANSITION" -> enqueue("STATION_TRANSITION", nowMs)
            "PROVISIONAL" -> enqueue("BOARDING_SUSPECTED", nowMs)
        }
    }

    @Synchronized
    fun onAlightingState(state: String?, nowMs: Long) {
        // Same normalization as presence; states other than the three listed are only recorded.
        val normalized = state?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
        if (normalized == latestAlightingState) return
        latestAlightingState = normalized
        when (normalized) {
            "CHECKING" -> enqueue("ALIGHTING_CHECKING", nowMs)
            "WATCHING" -> enqueue("ALIGHTING_WATCHING", nowMs)
            "DETACHED_GRACE" -> enqueue("DETACHED_GRACE", nowMs)
        }
    }

    @Synchronized
    fun onGpsSpeed(speedMps: Double?, nowMs: Long) {
        // Null, negative, NaN and infinite speeds are ignored entirely.
        val speed = speedMps?.takeIf { it.isFinite() && it >= 0.0 } ?: return
        when {
            speed >= 3.0 -> {
                if (stopped) {
                    // Movement cancels any STILL_STOPPED entries still queued before it queues
                    // MOVE_AFTER_STOP.
                    pending.removeIf { it.trigger == "STILL_STOPPED" }
                    enqueue("MOVE_AFTER_STOP", nowMs)
                }
                moving = true
                stopped = false
            }
            // Requires a prior move, so a stop fires once per movement and never fires before any
            // speed of 3.0 m/s or more.
            speed <= 0.7 && moving && !stopped -> {
                moving = false
                stopped = true
                enqueue("STOP_SUSPECTED", nowMs)
                enqueue("STILL_STOPPED", nowMs)
            }
        }
    }

    /**
     * Only reports a decision; the caller must call markObserved afterwards. Once the hourly
     * budget is reached it returns null and leaves pending entries queued.
     */
    @Synchronized
    fun due(nowMs: Long): RadioTriggerDecision? {
        val active = policy ?: return null
        pruneBudget(nowMs)
        if (observationTimes.size >= active.maxObservationsPerHour) return null

        val dueEvents = mutableListOf<PendingRadioTrigger>()
        // Drains every entry due now, not just the first one.
        while (true) {
            val next = pending.peek() ?: break
            if (next.dueAtMs > nowMs) break
            dueEvents += pending.poll()
        }
        if (dueEvents.isNotEmpty()) {
            // Only the highest-priority drained entry is returned and the rest are discarded, with
            // ties keeping the first drained. For example, STOP_SUSPECTED (75) beats STILL_STOPPED
            // (50).
            val event = dueEvents.reduce { selected, candidate ->
                if (candidate.priority > selected.priority) candidate else selected
            }
            return RadioTriggerDecision(event.trigger, event.dueAtMs, isPeriodic = false)
        }

        if (nowMs < nextBaselineAtMs) return null
        // A recent observation suppresses the baseline and moves it one interval past that
        // observation, for example 1000000 ms plus 300 s gives 1300000.
        if (lastObservationAtMs > 0L &&
            nowMs - lastObservationAtMs < active.periodicSuppressionSeconds * 1_000L
        ) {
            nextBaselineAtMs = lastObservationAtMs + active.baselineIntervalSeconds * 1_000L
            return null
        }
        // Carries the scheduled time, which can be earlier than now; nextBaselineAtMs only moves
        // in markObserved.
        return RadioTriggerDecision("PERIODIC_BASELINE", nextBaselineAtMs, isPeriodic = true)
    }

    @Synchronized
    fun markObserved(nowMs: Long) {
        // Without a policy nothing is recorded, so that observation does not count toward the
        // budget.
        val active = policy ?: return
        lastObservationAtMs = nowMs
        observationTimes.addLast(nowMs)
        pruneBudget(nowMs)
        // Every observation, event or periodic, restarts the baseline interval.
        nextBaselineAtMs = nowMs + active.baselineIntervalSeconds * 1_000L
    }

    @Synchronized
    fun lastObservationAtMs(): Long = lastObservationAtMs

    /**
     * Triggers with no configured offsets get one immediate entry. An offset is skipped when the
     * same trigger is already pending within the debounce window: with 30 s, an entry at 10000 ms
     * blocks 35000 but not 45000.
     */
    private fun enqueue(trigger: String, nowMs: Long) {
        val active = policy ?: return
        val offsets = active.eventOffsetsSeconds[trigger] ?: listOf(0L)
        for (offset in offsets) {
            val dueAtMs = nowMs + offset * 1_000L
            val duplicate = pending.any {
                it.trigger == trigger &&
                    abs(it.dueAtMs - dueAtMs) < active.eventDebounceSeconds * 1_000L
            }
            if (!duplicate) pending.add(PendingRadioTrigger(dueAtMs, trigger, priority(trigger)))
        }
    }

    /**
     * Higher numbers win in due, and unknown names get 10.
     */
    private fun priority(trigger: String): Int = when (trigger) {
        "ALIGHTING_CHECKING" -> 95
        "DETACHED_GRACE" -> 100
        "STATION_TRANSITION" -> 85
        "BOARDING_CONFIRMED" -> 80
        "STOP_SUSPECTED" -> 75
        "AT_STATION" -> 70
        "BOARDING_SUSPECTED" -> 60
        "ALIGHTING_WATCHING" -> 65
        "MOVE_AFTER_STOP" -> 90
        "STILL_STOPPED" -> 50
        else -> 10
    }

    private fun pruneBudget(nowMs: Long) {
        // Entries strictly older than one hour are dropped, so one exactly an hour old still
        // counts.
        val cutoff = nowMs - 60 * 60 * 1_000L
        while (observationTimes.firstOrNull()?.let { it < cutoff } == true) {
            observationTimes.removeFirst()
        }
    }
}
