package com.renvevia.mobile

/**
 * One send tracked by the queue. The [path] is a copy of the file to send, and
 * [owner] identifies the marketer the send belongs to.
 *
 * A plain data class with defaults, so keys missing from stored queue JSON read
 * back as their defaults.
 *
 * Lifecycle is explicit strings only.
 */
data class QueuedSend(
    val id: String,
    val owner: String,
    val path: String,
    val mime: String,
    val title: String,
    val sizeBytes: Long,
    val sha256: String,
    val createdAt: Long,
    val state: String = WAITING,
    /** Bytes sent so far. */
    val bytesSent: Long = 0,
    /** Why the last attempt failed, in words. */
    val error: String? = null,
    /** A failure no retry can fix. */
    val permanent: Boolean = false,
    /** Whether the background prepare step has finished for this entry. */
    val prepared: Boolean = false,
    /** Progress percent while the file is being shrunk, null when indeterminate. */
    val percent: Int? = null,
    /** Whether the file has been saved to the album. */
    val savedToAlbum: Boolean = false,
) {
    /**
     * State is a plain String, so these constants are the only values the code compares against.
     * Entries read back from stored queue JSON keep whatever string was saved, so changing a value
     * here leaves older entries matching none.
     */
    companion object {
        /** Waiting to be sent. */
        const val WAITING = "waiting"
        /** Being sent now. */
        const val SENDING = "sending"
        /** The last attempt failed. */
        const val FAILED = "failed"
    }
}
