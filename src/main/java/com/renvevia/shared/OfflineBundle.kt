package com.renvevia.shared

/** An offline schedule: the segments by time, possibly with an override. */
data class OfflineBundle(
    val version: String,
    val fromMs: Long,
    val untilMs: Long,
    val segments: List<OfflineSegment>,
    val override: OfflineOverride? = null,
    val rawJson: String = "",
) {
    /**
     * Includes the override and every segment whatever their time, including expired or ended
     * ones. The first occurrence of a key wins, so override items come before segment items.
     */
    val items: List<PlayItem>
        get() {
            val all = listOfNotNull(override?.plan) + segments.map { it.plan }
            return all.flatMap { it.items }.distinctBy { it.key }
        }

    /**
     * The items in the order their segments play soonest: an override still in force
     * comes first, then the segments by ascending startMs.
     *
     * Segments that have ended (endMs <= nowMs) are skipped. Of items with the same key only the first is kept.
     */
    fun itemsBySoonest(nowMs: Long): List<PlayItem> {
        val ov = override
        val overridePlan = when {
            ov == null -> null
            // The override counts as expired exactly at expiresAtMs, matching planAt.
            ov.expiresAtMs != null && nowMs >= ov.expiresAtMs -> null  // the override has expired
            else -> ov.plan
        }
        val planOrder: List<PlayPlan?> = listOf(overridePlan) +
            segments
                .filter { it.endMs > nowMs }
                .sortedBy { it.startMs }
                .map { it.plan }
        return planOrder.filterNotNull().flatMap { it.items }.distinctBy { it.key }
    }

    /** The plan in force at [nowMs] (override > segment). */
    fun planAt(nowMs: Long): PlayPlan? {
        override?.let { ov ->
            val exp = ov.expiresAtMs
            if (exp == null || nowMs < exp) return ov.plan
        }
        // Segments cover the half-open range [startMs, endMs). If segments overlap, list order
        // decides which one applies, not startMs.
        return segments.firstOrNull { nowMs >= it.startMs && nowMs < it.endMs }?.plan
    }
}
