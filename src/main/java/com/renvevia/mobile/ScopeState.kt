package com.renvevia.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Which event the current stacks belong to, held as observable state.
 */
class ScopeState {
    /**
     * Compose state, so composables reading it recompose when it changes; starts null.
     */
    var eventId: String? by mutableStateOf(null)
}

/** The event scope the signed-in shell shares with its tabs. */
val LocalScope = staticCompositionLocalOf { ScopeState() }
