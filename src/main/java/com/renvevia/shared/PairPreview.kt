package com.renvevia.shared

/**
 * What is known about a scanned invite's host before pairing: its [origin] (null when the host
 * cannot say), how far away it claims to be in [farKm], and the id and name it is already known by,
 * if any.
 */
data class PairPreview(
    val origin: ScreenOrigin? = null,
    val farKm: Int = 0,
    val knownAsId: String? = null,
    val knownAsName: String? = null,
)
