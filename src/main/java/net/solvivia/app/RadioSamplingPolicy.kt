/*
 * Converts a radio sampling policy between JSON and a data class. fromJson returns null when the
 * object is missing or not enabled, when the version or profile is blank, when the baseline is not
 * positive, or when it is a METRO_FUTURE policy. Otherwise it clamps the tuning fields and keeps
 * only the non-negative offsets for each stop. toJson always writes enabled true and
 * metro_future_active false, so a policy built by fromJson reads back the same way.
 */
package net.solvivia.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Radio sampling policy. [fromJson] rejects disabled, incomplete and METRO_FUTURE policies and
 * clamps the tuning values into their allowed ranges.
 */
data class RadioSamplingPolicy(
    val version: String,
    val profile: String,
    val policySource: String,
    val scheduledInterstopP50Seconds: Int?,
    val baselineIntervalSeconds: Int,
    val activeWifiMinIntervalSeconds: Int,
    val segmentsUsed: Int,
    val maxObservationsPerHour: Int,
    val bleScanDurationMs: Long,
    val eventDebounceSeconds: Int,
    val periodicSuppressionSeconds: Int,
    val eventOffsetsSeconds: Map<String, List<Long>>,
) {
    fun toJson(): JSONObject {
        val offsets = JSONObject()
        eventOffsetsSeconds.forEach { (stopId, seconds) -> offsets.put(stopId, JSONArray(seconds)) }
        // A null inter-stop median is written as JSONObject.NULL so the key stays present, and
        // fromJson's isNull check reads it back as null.
        return JSONObject()
            .put("enabled", true)
            .put("version", version)
            .put("profile", profile)
            .put("policy_source", policySource)
            .put("scheduled_interstop_p50_seconds", scheduledInterstopP50Seconds ?: JSONObject.NULL)
            .put("baseline_interval_seconds", baselineIntervalSeconds)
            .put("active_wifi_min_interval_seconds", activeWifiMinIntervalSeconds)
            .put("segments_used", segmentsUsed)
            .put("max_observations_per_hour", maxObservationsPerHour)
            .put("ble_scan_duration_ms", bleScanDurationMs)
            .put("event_debounce_seconds", eventDebounceSeconds)
            .put("periodic_suppression_seconds", periodicSuppressionSeconds)
            .put("event_offsets_seconds", offsets)
            .put("metro_future_active", false)
    }

    companion object {
        fun fromJson(value: JSONObject?): RadioSamplingPolicy? {
            value ?: return null
            // A missing or non-boolean enabled flag counts as false, so the policy is rejected.
            if (!value.optBoolean("enabled", false)) return null
            val version = value.optString("version").trim()
            val profile = value.optString("profile").trim()
            // optInt gives 0 for a missing key, so a policy without a baseline fails the check
            // below.
            val baseline = value.optInt("baseline_interval_seconds", 0)
            if (version.isBlank() || profile.isBlank() || baseline <= 0) return null
            // Either signal alone rejects the policy, even when the profile name is different.
            if (profile == "METRO_FUTURE" || value.optBoolean("metro_future_active", false)) return null
            val raw = value.optJSONObject("event_offsets_seconds")
            val offsets = linkedMapOf<String, List<Long>>()
            raw?.keys()?.forEach { stopId ->
                val offsetsForStop = raw.optJSONArray(stopId) ?: return@forEach
                // Negative or non-numeric entries are dropped.
                val values = buildList {
                    for (index in 0 until offsetsForStop.length()) {
                        // For an array [30, -5, 120], this loop yields [30, 120].
                        val offset = offsetsForStop.optLong(index, -1)
                        if (offset >= 0) add(offset)
                    }
                }
                // A stop whose entries were all dropped gets no key at all.
                if (values.isNotEmpty()) offsets[stopId] = values
            }
            // The tuning fields are clamped after their defaults apply. For example,
            // max_observations_per_hour 500 becomes 120, ble_scan_duration_ms 500 becomes 2000,
            // and a missing active_wifi_min_interval_seconds falls back to the baseline and is
            // then raised to at least 30.
            return RadioSamplingPolicy(
                version = version,
                profile = profile,
                policySource = value.optString("policy_source", "UNKNOWN"),
                scheduledInterstopP50Seconds = value.takeIf {
                    // Both checks are needed because optInt on an explicit JSON null would return
                    // 0 rather than null.
                    it.has("scheduled_interstop_p50_seconds") && !it.isNull("scheduled_interstop_p50_seconds")
                }?.optInt("scheduled_interstop_p50_seconds"),
                baselineIntervalSeconds = baseline,
                activeWifiMinIntervalSeconds = value.optInt("active_wifi_min_interval_seconds", baseline)
                    .coerceAtLeast(30),
                segmentsUsed = value.optInt("segments_used", 0).coerceAtLeast(0),
                maxObservationsPerHour = value.optInt("max_observations_per_hour", 20).coerceIn(1, 120),
                bleScanDurationMs = value.optLong("ble_scan_duration_ms", 8_000L).coerceIn(2_000L, 30_000L),
                eventDebounceSeconds = value.optInt("event_debounce_seconds", 8).coerceIn(1, 60),
                periodicSuppressionSeconds = value.optInt("periodic_suppression_seconds", 45).coerceIn(0, 300),
                eventOffsetsSeconds = offsets,
            )
        }
    }
}
