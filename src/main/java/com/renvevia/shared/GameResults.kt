package com.renvevia.shared

/**
 * Live results of a game: option counts, total, open state, the correct
 * option if any, requests, hands-up count and pose rounds.
 */
data class GameResults(
    val code: String,
    val kind: String,
    val question: String,
    val options: List<String>,
    val counts: List<Int>,
    val total: Int,
    val open: Boolean,
    val correct: Int?,
    val requests: List<Pair<String, Int>> = emptyList(),
    val handsUp: Boolean = false,
    val hands: Int = 0,
    val rounds: List<PoseRound> = emptyList()
)
