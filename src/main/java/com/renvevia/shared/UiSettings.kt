package com.renvevia.shared

/**
 * Interface settings: the steps of the slide-duration picker, the `undo` list
 * and how long undo lasts, in seconds.
 */
data class UiSettings(
    val secondsSteps: List<Int> = listOf(5, 8, 10, 15, 20, 30, 45, 60, 90, 120, 300),
    val undo: List<String> = emptyList(),
    val undoSec: Int = 6,
)
