package com.renvevia.mobile

import com.renvevia.shared.MediaAsset

/**
 * How much the server managed to shrink one video -- a glanceable line, honest about
 * any failure rather than implying every video is screen-ready. `null` = nothing to say
 * (no `processing` status, or one this app does not know).
 */
internal sealed interface MediaOptimised {

    /**
     * Built by `of` only when 0 < toBytes < fromBytes, e.g. 1000 to 400 bytes; a 1000-byte copy of
     * a 1000-byte original gives null.
     */
    data class Smaller(val fromBytes: Long, val toBytes: Long) : MediaOptimised

    /**
     * Covers both the "queued" and "working" statuses.
     */
    data object Working : MediaOptimised
    data object Failed : MediaOptimised

    companion object {
        /**
         * Only a real saving is ever called "Smaller": a smallest copy that is not below the
         * original size (or is empty) falls through to null (silent) rather than a misleading
         * figure.
         */
        fun of(m: MediaAsset): MediaOptimised? = when (m.processing) {
            "queued", "working" -> Working
            "failed" -> Failed
            "ready" -> m.smallestCopyBytes
                ?.takeIf { it in 1 until m.sizeBytes }
                ?.let { smaller -> Smaller(fromBytes = m.sizeBytes, toBytes = smaller) }
            else -> null
        }
    }
}
