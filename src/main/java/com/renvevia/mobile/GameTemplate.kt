package com.renvevia.mobile

/**
 * One ready-to-send game preset for specific event kinds (a wedding, a
 * meeting, ...), plus general sets that fit every event.
 *
 * [fits] holds event kinds, or [ANY] / [EVERYDAY] as fallbacks (see
 * [GameTemplates.forEvent] for how they are picked).
 */
data class GameTemplate(
    val id: String,
    val kind: GameKind,
    val question: String,
    val options: List<String> = emptyList(),
    val correct: Int = -1,
    val fits: Set<String>,
    /** The organiser should fill in their own answers before sending. */
    val needsYourAnswers: Boolean = false,
    /** Everybody-at-once game. */
    val handsUp: Boolean = false,
) {
    /**
     * For trivia, correct is an index into options. The -1 default, kept by polls, requests and
     * camera games, marks no right answer.
     */
    companion object {
        /** Generic games that work at any event. */
        const val ANY = "any"

        /** Games for everyday hangouts (shops, cafés, dining). */
        const val EVERYDAY = "everyday"
    }
}
