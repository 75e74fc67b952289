package com.renvevia.shared

/**
 * One entry in an offline playlist.
 *
 * Photos and videos carry [sha256], [sizeBytes] and [ext]; announcements carry [text] and
 * [bgColor].
 */
data class OfflineItem(
    val id: String,
    val kind: String,
    val title: String,
    val durationSec: Int,
    val sha256: String? = null,
    val sizeBytes: Long = 0,
    val ext: String? = null,
    val text: String? = null,
    val bgColor: String? = null,
    val language: String? = null,
)
