/*
 * Records one playback: media id, start time as text, duration in milliseconds, optional audience.
 */
package com.renvevia.shared

data class PlayReport(
    val mediaId: String,
    val startedAtIso: String,
    val durationMs: Long,
    val audience: Audience? = null,
)
