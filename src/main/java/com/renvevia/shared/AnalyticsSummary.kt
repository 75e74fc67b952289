/*
 * Carries playback totals for a span of days, with per-day play counts and per-media stats.
 */
package com.renvevia.shared

/**
 * totalViewers defaults to zero when a caller leaves it out.
 */
data class AnalyticsSummary(
    val days: Int,
    val totalPlays: Int,
    val totalSec: Long,
    val screens: Int,
    val screensOnline: Int,
    val topMedia: List<Pair<String, MediaStat>>,
    val playsByDay: List<Pair<String, Int>>,
    val totalViewers: Int = 0
)
