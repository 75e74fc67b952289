/*
 * One schedule entry that binds a playlist to an optional device or group. It either recurs on
 * days between start and end or runs once when startsAt is set.
 */
package com.renvevia.shared

/**
 * id defaults to an empty string. oneOff is declared in the body, so equals and copy ignore it.
 */
data class ScheduleEntry(
    val id: String = "",
    val name: String,
    val playlistId: String,
    val deviceId: String? = null,
    val groupId: String? = null,
    val days: List<Int> = emptyList(),
    val start: String = "",
    val end: String = "",
    val startDate: String? = null,
    val endDate: String? = null,
    val priority: Int = 0,
    val activeNow: Boolean = false,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val eventId: String? = null
) {
    /** An entry with a fixed start instant is a one-off. */
    val oneOff: Boolean get() = startsAt != null
}
