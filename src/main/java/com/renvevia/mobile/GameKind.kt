package com.renvevia.mobile

/**
 * A crowd game kind: a poll or a trivia quiz with answers, a requests box,
 * or one of the camera games.
 */
enum class GameKind(val api: String, val emoji: String, val needsCamera: Boolean = false) {
    /**
     * of() matches on the api string, so renaming one changes how stored or received values map
     * back.
     */
    Poll("poll", "📊"),
    Trivia("trivia", "🧠"),
    Requests("requests", "🎵"),

    /** Camera game: strike the shown pose. */
    Pose("pose", "📸", needsCamera = true),

    /** Camera game: mirror view. */
    Mirror("mirror", "🪞", needsCamera = true),
    /**
     * The semicolon ends the entries. The members below need it.
     */
    ;

    /** Poll and trivia take option answers; the others take none. */
    val hasAnswers get() = this == Poll || this == Trivia

    companion object {
        /** API value → kind. Defensive default: an unknown kind reads as a poll. */
        fun of(api: String): GameKind = entries.find { it.api == api } ?: Poll
    }
}
