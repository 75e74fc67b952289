package com.renvevia.mobile

import com.renvevia.shared.LanguageOption

// The editor's content-language state, kept pure (no Android dependencies).
object LanguageChoice {
    /**
     * Example: recents [fr, en, hi, ta] plus "hi" gives [hi, fr, en, ta].
     */
    const val MAX_RECENT = 4

    // Used when no language list is cached.
    val FALLBACK = listOf(
        LanguageOption("en", "English", "English"),
        LanguageOption("hi", "Hindi", "\u0939\u093F\u0928\u094D\u0926\u0940"),
    )

    // Most-recent first, deduplicated, bounded — chips never grow without limit.
    fun withRecent(recent: List<String>, code: String): List<String> =
        (listOf(code) + recent.filter { it != code }).take(MAX_RECENT)

    // Default = most recently used, else the account's own language, else English.
    fun default(recent: List<String>, accountLanguage: String?): String =
        recent.firstOrNull() ?: accountLanguage?.takeIf { it.isNotBlank() } ?: "en"

    /**
     * Codes must not contain commas, since decode splits on them. An empty list encodes to "",
     * which decodes back to empty.
     */
    fun encode(codes: List<String>): String = codes.joinToString(",")
    /**
     * Null, "" and blank pieces all drop out, so stray commas never yield empty codes.
     */
    fun decode(raw: String?): List<String> =
        raw?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
}
