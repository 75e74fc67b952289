package com.renvevia.shared

/** A language a notice can be written in: its code, English name, own name and direction. */
data class LanguageOption(
    val code: String,
    val name: String,
    val native: String,
    val rtl: Boolean = false,
)
