package com.renvevia.shared

/**
 * With no expiresAtMs an item never expires; one with expiresAtMs 1000 counts as expired from
 * nowMs 1000 on.
 */
data class PlayItem(
    val key: String,
    val kind: String,                // "video" | "image" | "announcement" | "game"
    val title: String,
    val url: String? = null,         // asset URL for video/image
    val sha256: String? = null,
    val sizeBytes: Long = 0,
    val durationSec: Int = 0,
    val minSec: Int = 0,
    val language: String? = null,
    val text: String? = null,
    val bgColor: String? = null,
    val textColor: String? = null,
    val game: GameInfo? = null,
    val by: String? = null,
    val sharedAt: String? = null,
    val expiresAtMs: Long? = null,
) {
    /**
     * Only video and image kinds with a url need downloading; announcement and game never do.
     */
    companion object {
        const val KIND_VIDEO = "video"
        const val KIND_IMAGE = "image"
        const val KIND_ANNOUNCEMENT = "announcement"
        const val KIND_GAME = "game"
    }

    /** True if this item carries a downloadable asset (video/image). */
    val needsDownload: Boolean
        get() = (kind == KIND_VIDEO || kind == KIND_IMAGE) && url != null

    /** True if this item has an expiry and it has been reached at [nowMs]. */
    fun expired(nowMs: Long): Boolean = expiresAtMs != null && nowMs >= expiresAtMs
}
