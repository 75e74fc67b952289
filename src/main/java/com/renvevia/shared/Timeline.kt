/*
 * Groups a device's segments for one date under one timezone string.
 */
package com.renvevia.shared

data class Timeline(
    val deviceId: String,
    val date: String,
    val timezone: String,
    val segments: List<TimelineSegment>,
)
