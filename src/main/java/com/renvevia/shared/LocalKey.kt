package com.renvevia.shared

/**
 * The pairing material a hub hands a client so the two can carry on under local auth.
 */
data class LocalKey(
    val key: String,
    val previousKey: String? = null,
    val version: Int = 0,
    /** The venue this key was issued for. */
    val venue: String = "",
)
