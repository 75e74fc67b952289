package com.renvevia.shared

/** A time span from [startMs] to [endMs] and the [plan] that plays during it. */
data class OfflineSegment(val startMs: Long, val endMs: Long, val plan: PlayPlan)
