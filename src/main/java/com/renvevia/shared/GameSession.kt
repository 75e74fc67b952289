package com.renvevia.shared

/** A game session: id, join link and live results. */
data class GameSession(
    val id: String,
    val joinUrl: String,
    val results: GameResults,
    val eventId: String? = null,
    // Play time in seconds
    val playSec: Int = 30
)
