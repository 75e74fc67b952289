package com.renvevia.shared

/** An override's title, whether it is ad hoc, and when it expires, if ever. */
data class OverrideInfo(val title: String, val adhoc: Boolean = false, val expiresAt: String? = null)
