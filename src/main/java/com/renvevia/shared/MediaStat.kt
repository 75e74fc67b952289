package com.renvevia.shared

/** Statistics for one media item. */
data class MediaStat(
    val mediaId: String,
    val plays: Int,
    val totalSec: Long,
    val screens: Int,
    // The plays that were counted; 0 when there is no data.
    val countedPlays: Int = 0,
    // How many viewers watched this media; 0 when there is no data.
    val viewers: Int = 0,
    // Average viewers; 0.0 when there is no data.
    val avgViewers: Double = 0.0,
)
