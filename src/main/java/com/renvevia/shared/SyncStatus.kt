/*
 * Snapshot of sync progress with a default on every field, so SyncStatus() gives zero counts and
 * null text.
 */
package com.renvevia.shared

data class SyncStatus(
    val version: String? = null,
    val syncedAt: String? = null,
    val readyUntil: String? = null,
    val itemsReady: Int = 0,
    val itemsTotal: Int = 0,
    val needMb: Long = 0L,
    val savedMb: Long = 0L,
    val error: String? = null,
    val peerMb: Long = 0L,
    val waitingQuiet: String? = null,
)
