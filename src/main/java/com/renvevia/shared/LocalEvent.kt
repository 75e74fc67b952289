package com.renvevia.shared

/** One action taken on a screen over the LAN, reported to the server with the next report. */
data class LocalEvent(
    val atIso: String,
    val action: String,
    val title: String,
    val by: String,
)
