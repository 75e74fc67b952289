package com.renvevia.shared

/** One screen's latest play report: the device and when it was last seen playing. */
data class ScreenPlay(
    val deviceId: String,
    val lastAt: String,
)
