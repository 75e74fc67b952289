package com.renvevia.shared

/**
 * Pairing start wire type. Plain class so it can be built by any JSON parser
 * without extra plumbing.
 */
data class PairStartResponse(
    val deviceId: String,
    val code: String,
    val pairingSecret: String,
    val expiresAt: String,
    val ttlSeconds: Int,
)
