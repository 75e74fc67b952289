/*
 * One entry with optional media and game ids and a duration in seconds.
 */
package com.renvevia.shared

data class PlaylistItem(
    val mediaId: String? = null,
    val gameId: String? = null,
    val durationSec: Int = 0,
)
