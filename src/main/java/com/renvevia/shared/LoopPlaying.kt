package com.renvevia.shared

/**
 * What the screen is showing and why. `busy` is true while an override, an event
 * or a scheduled slot owns the screen.
 */
data class LoopPlaying(
    val source: String,
    val name: String = "",
    val until: String? = null,
) {
    /**
     * Matches are exact and case-sensitive, so any other source leaves busy false.
     */
    val busy: Boolean get() = source == "override" || source == "event" || source == "schedule"
}
