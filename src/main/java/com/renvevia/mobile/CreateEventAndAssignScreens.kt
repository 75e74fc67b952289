/*
 * Creates an event from the form state, then assigns each selected screen, collecting failures
 * instead of stopping. Any failure shows a snackbar, onCreated gets the new id, and the saving
 * flag is cleared even if creation throws.
 */
package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Creates the event, then best-effort assigns each selected screen (a failed assignment does not stop the others).
 */
internal suspend fun createEventAndAssignScreens(
    session: Session,
    sp: Format.EventSpan,
    screens: List<String>,
    onCreated: (String) -> Unit,
    name: MutableState<String>,
    kind: MutableState<String>,
    moderate: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    screensFailed: String,
) {
    try {
        val event = session.api.createEvent(
            session.token, name.value.trim(), kind.value, sp.startIso, sp.endIso, moderate.value,
        )
        // Each assignment error becomes a failure result, so with three screens and one rejected,
        // failed holds one id and the other two stay assigned.
        val failed = screens.filter { runCatching { session.api.assignScreen(session.token, event.id, it) }.isFailure }
        if (failed.isNotEmpty()) {
            // The snackbar runs in its own coroutine, so waiting on it does not delay onCreated.
            MainScope().launch {
                showScreensFailed(session, screensFailed)
            }
        }
        onCreated(event.id)
    } finally {
        // This runs even when createEvent throws, and that exception still reaches the caller.
        savingState.value = false
    }
}
