package com.renvevia.shared

/**
 * Настройки интерфейса: шаги пикера длительности слайда, список `undo`
 * и длительность undo в секундах.
 */
data class UiSettings(
    val secondsSteps: List<Int> = listOf(5, 8, 10, 15, 20, 30, 45, 60, 90, 120, 300),
    val undo: List<String> = emptyList(),
    val undoSec: Int = 6,
)
