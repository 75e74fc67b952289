package com.renvevia.mobile

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * When a photo or video is downscaled before upload: when it is bigger than a
 * TV needs.
 */
object UploadRules {
    /** The longest side, in px, a photo is fitted to. */
    const val PHOTO_LONG = 2560
    /** A photo larger than this many bytes is shrunk. */
    const val PHOTO_MAX_BYTES = 1_500_000L

    /** The short side, in px, a video is fitted to. */
    const val VIDEO_SHORT = 1080
    const val VIDEO_BPS = 10_000_000        // 10 Mbps
    /** A video above this bitrate is re-encoded. */
    const val VIDEO_MAX_BPS = 12_000_000

    /** Only these photo types get downscaled. */
    private val PHOTOS = setOf("image/jpeg", "image/heic", "image/heif")

    /** Should this photo be shrunk before upload? */
    fun photoNeedsShrink(mime: String, bytes: Long, width: Int, height: Int): Boolean =
        mime in PHOTOS && (bytes > PHOTO_MAX_BYTES || maxOf(width, height) > PHOTO_LONG)

    /**
     * Should this video be re-encoded before upload?  It is, when its short
     * side is above [VIDEO_SHORT] or its bitrate is above [VIDEO_MAX_BPS].
     */
    fun videoNeedsShrink(width: Int, height: Int, bitrate: Int): Boolean =
        minOf(width, height) > VIDEO_SHORT || bitrate > VIDEO_MAX_BPS

    /**
     * The size a photograph should be redrawn at: fitted to [PHOTO_LONG] on its
     * longest side, never enlarged, aspect kept.
     */
    fun fitPhoto(w: Int, h: Int): Pair<Int, Int> {
        // k is capped at 1.0 so photos never grow; 4000x3000 gives k = 0.64, so 2560x1920. A zero
        // side gives an infinite ratio, so k stays 1.0.
        val k = min(1.0, PHOTO_LONG / maxOf(w, h).toDouble())
        // max(1, ...) keeps a very thin side from rounding to 0 px.
        return max(1, (w * k).roundToInt()) to max(1, (h * k).roundToInt())
    }

    /**
     * The output height for a video re-encode: the short side scaled down to
     * [VIDEO_SHORT], never enlarged, aspect kept, rounded to an even number.
     */
    fun videoHeight(w: Int, h: Int): Int {
        val k = min(1.0, VIDEO_SHORT / minOf(w, h).toDouble())
        // Halving, rounding, then doubling makes the height even; 3840x2160 gives k = 0.5, so
        // 1080, and portrait 2160x3840 gives 1920.
        val hh = (h * k / 2).roundToInt() * 2
        // Keeps the height at least 2 when a tiny side rounds to 0.
        return max(2, hh)
    }
}
