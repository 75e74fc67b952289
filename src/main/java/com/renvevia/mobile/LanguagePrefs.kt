package com.renvevia.mobile

import androidx.compose.runtime.staticCompositionLocalOf
import com.renvevia.shared.JsonParsing
import com.renvevia.shared.LanguageOption
import com.renvevia.shared.LocalStore

// Editor language prefs over LocalStore. The store holds strings, so recents are
// stored as a comma string. A null store yields no recents, and a missing or
// unparsable language list falls back to LanguageChoice.FALLBACK.
class LanguagePrefs(private val store: LocalStore?) {
    fun recent(): List<String> = LanguageChoice.decode(store?.getPreference(KEY_RECENT))

    fun remember(code: String) {
        // The code moves to the front and the list is cut to MAX_RECENT before saving.
        store?.putPreference(KEY_RECENT, LanguageChoice.encode(LanguageChoice.withRecent(recent(), code)))
    }

    fun cached(): List<LanguageOption> {
        // A missing key returns FALLBACK without attempting a parse.
        val raw = store?.getPreference(KEY_LIST) ?: return LanguageChoice.FALLBACK
        // A parse exception or a null result both end in FALLBACK, so a corrupt cache never throws
        // here.
        return runCatching { JsonParsing.languages(raw) }.getOrNull() ?: LanguageChoice.FALLBACK
    }

    /**
     * raw is stored unparsed; an unparsable value only shows when cached() returns FALLBACK.
     */
    fun cache(raw: String) {
        store?.putPreference(KEY_LIST, raw)
    }

    private companion object {
        /**
         * Renaming these keys leaves values saved under the old names unread.
         */
        const val KEY_RECENT = "recent_languages"
        const val KEY_LIST = "languages_json"
    }
}

/** The signed-in user's language prefs; without a session, a store-less one. */
val LocalLanguagePrefs = staticCompositionLocalOf { LanguagePrefs(null) }
