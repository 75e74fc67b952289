package com.renvevia.shared

/**
 * A screen shown for an event, with its status and optional start and end times.
 */
data class EventScreen(
    val deviceId: String,
    val name: String,
    val status: String,
    val startsAt: String? = null,
    val endsAt: String? = null
)
