package com.renvevia.shared

/** One pose: id, name, emoji and hint. */
data class PoseInfo(val id: String, val name: String, val emoji: String, val hint: String) {
    /**
     * Emoji and name joined by a single space.
     */
    val label: String get() = "$emoji $name"
}
