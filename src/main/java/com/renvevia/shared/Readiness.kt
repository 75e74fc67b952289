/*
 * Immutable readiness snapshot; counts and leftMb default to zero, days to one, and downloadNow to
 * false.
 */
package com.renvevia.shared

data class Readiness(
    val state: String,
    val readyUntil: String? = null,
    val itemsReady: Int = 0,
    val itemsTotal: Int = 0,
    val leftMb: Long = 0,
    val days: Int = 1,
    val eventName: String? = null,
    val eventStartsAt: String? = null,
    val downloadNow: Boolean = false
)
