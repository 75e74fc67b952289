/*
 * A named list of items with a duration in seconds, plus optional event, screen and sample flag.
 */
package com.renvevia.shared

data class Playlist(
    val id: String,
    val name: String,
    val items: List<PlaylistItem>,
    val durationSec: Int,
    val eventId: String? = null,
    val sample: Boolean = false,
    val screenId: String? = null,
)
