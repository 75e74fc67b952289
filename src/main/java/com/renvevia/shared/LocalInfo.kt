package com.renvevia.shared

/**
 * What the hub advertises about itself so devices on the LAN can reach it.
 */
data class LocalInfo(
    val lanIp: String? = null,
    val port: Int = 0,
    val override: LocalOverrideInfo? = null,
)
