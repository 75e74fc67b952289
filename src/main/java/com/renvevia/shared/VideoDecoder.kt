/*
 * Pairs a codec name with its maximum width and height and an optional flag.
 */
package com.renvevia.shared

data class VideoDecoder(
  val codec: String,
  val maxWidth: Int,
  val maxHeight: Int,
  val hw: Boolean = false
)
