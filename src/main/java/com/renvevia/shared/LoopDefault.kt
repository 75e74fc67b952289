package com.renvevia.shared

/**
 * What a screen plays when nothing is overriding it. `sample` marks a fallback
 * to a sample loop rather than the screen's own.
 */
data class LoopDefault(
    val kind: String,
    val playlistId: String? = null,
    val name: String = "",
    val sample: Boolean = false,
    val items: Int = 0,
)
