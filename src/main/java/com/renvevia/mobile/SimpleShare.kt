package com.renvevia.mobile

/** Content shared in from Android's share sheet. */
class SimpleShare(
    val text: String?,
    /** The share arrived while signed out. */
    val whileSignedOut: Boolean,
    /** Per-file rejections surfaced verbatim underneath the confirmation. */
    val problems: List<String>,
    val clear: () -> Unit,
)
