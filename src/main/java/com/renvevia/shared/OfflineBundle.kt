package com.renvevia.shared

/** Bản lên lịch offline: danh sách segment theo giờ, có thể kèm override. */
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
     * Tập item theo thứ tự segment sắp chạy sớm nhất: override còn hiệu lực
     * đứng đầu, sau đó các segment xếp theo startMs TĂNG dần.
     *
     * Bỏ qua segment đã kết thúc (endMs <= nowMs). Item trùng key chỉ giữ lần đầu.
     */
    fun itemsBySoonest(nowMs: Long): List<PlayItem> {
        val ov = override
        val overItems = when {
            ov == null -> null
            // The override counts as expired exactly at expiresAtMs, matching planAt.
            ov.expiresAtMs != null && nowMs >= ov.expiresAtMs -> null  // override hết hạn
            else -> ov.plan
        }
        val planOrder: List<PlayPlan?> = listOf(overItems) +
            segments
                .filter { it.endMs > nowMs }
                .sortedBy { it.startMs }
                .map { it.plan }
        return planOrder.filterNotNull().flatMap { it.items }.distinctBy { it.key }
    }

    /** Plan đang hiệu lực tại [nowMs] (override > segment). */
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
