/*
 * A start-to-end span whose source is required; ids and name may be null.
 */
package com.renvevia.shared

data class TimelineSegment(
    val start: String,
    val end: String,
    val source: String,
    val sourceId: String?,
    val name: String?,
    val eventId: String?,
)
