package com.renvevia.shared

/**
 * A known panel and how to reach it.
 *
 * [certSha] is the panel's certificate fingerprint, if known.
 */
data class OfflineScreen(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val syncedVersion: String? = null,
    val syncedAtMs: Long = 0,
    val certSha: String? = null,
)
