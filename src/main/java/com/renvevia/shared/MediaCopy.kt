package com.renvevia.shared

/** A media copy: name, codec, dimensions and size in bytes. */
data class MediaCopy(
    val name: String,
    val codec: String,
    val width: Int,
    val height: Int,
    val sizeBytes: Long,
)
