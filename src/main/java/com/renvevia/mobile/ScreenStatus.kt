package com.renvevia.mobile

/**
 * Whether a screen could be reached, with its reported version or the error.
 */
internal data class ScreenStatus(
    val reachable: Boolean,
    val version: String? = null,
    val error: String? = null,
)
