package com.renvevia.shared

/** One slot of a loop: the item, its media and how long it shows. */
data class LoopEntry(
    val item: PlaylistItem,
    val media: MediaAsset? = null,
    val showSec: Int = 0,
)
