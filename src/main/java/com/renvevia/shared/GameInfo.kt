package com.renvevia.shared

/**
 * A game shown on the big screen: room code, join link, kind, question and
 * options. needsCamera is true for the pose and mirror kinds.
 */
data class GameInfo(
    val code: String,
    val joinUrl: String,
    val kind: String,
    val question: String,
    val options: List<String>,
    val handsUp: Boolean = false
) {
    val needsCamera: Boolean get() = kind == KIND_POSE || kind == KIND_MIRROR

    companion object {
        const val KIND_POLL = "poll"
        const val KIND_REQUESTS = "requests"
        const val KIND_MIRROR = "mirror"
        const val KIND_TRIVIA = "trivia"
        const val KIND_POSE = "pose"

        /** Play time in seconds for a game of this kind and number of rounds. */
        fun playSec(kind: String, rounds: Int, handsUp: Boolean): Int = when (kind) {
            // Pose ignores handsUp: 3 rounds gives 18 + 27 = 45 seconds. Other kinds take 12 + 7
            // per round with hands up, else a flat 30.
            KIND_POSE -> 18 + rounds * 9
            else -> if (handsUp) 12 + rounds * 7 else 30
        }
    }
}
