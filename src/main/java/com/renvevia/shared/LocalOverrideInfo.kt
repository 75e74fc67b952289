package com.renvevia.shared

/** Something shown on a screen from the LAN: its title, until when, and who put it there. */
data class LocalOverrideInfo(
    val title: String,
    val expiresAt: String,
    val by: String,
)
