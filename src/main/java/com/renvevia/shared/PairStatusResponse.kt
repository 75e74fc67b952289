package com.renvevia.shared

/**
 * Every field except claimed defaults to null, so an unclaimed status needs only claimed.
 */
data class PairStatusResponse(
    /** True once the pairing code has been claimed. */
    val claimed: Boolean,
    val deviceId: String? = null,
    val deviceToken: String? = null,
    val deviceName: String? = null,
    val accountName: String? = null,
)
