package com.renvevia.shared

/**
 * A plan to play offline, optionally only until [expiresAtMs].
 */
data class OfflineOverride(val plan: PlayPlan, val expiresAtMs: Long?)
