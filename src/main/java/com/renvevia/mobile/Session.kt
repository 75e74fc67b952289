package com.renvevia.mobile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

/** Everything a portal page needs: the API, the signed-in identity, shared
 *  snackbar feedback, and permission gates. */
class Session(
    val api: com.renvevia.shared.ApiClient,
    val token: String,
    val role: String,
    val snackbar: SnackbarHostState,
    val onSignedOut: () -> Unit,
    /** On-device persistence (API keys, preferences). */
    val store: com.renvevia.shared.LocalStore? = null,
    /** A failed call shipped a client policy → adopt it so the app re-gates. */
    val onPolicy: (com.renvevia.shared.ClientPolicy) -> Unit = {},
    /** Scope that outlives a single screen; null falls back to the
     *  caller's scope. */
    val appScope: kotlinx.coroutines.CoroutineScope? = null,
) {
    /** Current portal preferences. Fallback defaults until the first
     *  load of this session. */
    var ui by mutableStateOf(com.renvevia.shared.UiSettings())

    /** True when [action]'s confirm gate is configured ON. */
    fun undoFor(action: String) = action in ui.undo

    /** Keys staged for undoable disappearance this session — hidden
     *  optimistically while their commit waits out the undo window. */
    private val removed = mutableStateListOf<String>()

    fun isRemoved(key: String) = key in removed

    /**
     * Optimistic delete with undo: schedule [commit] at the end of the undo
     * window; if the undo arrives first, nothing was ever sent.  Window 0 →
     * immediate commit.
     */
    fun removeWithUndo(
        scope: kotlinx.coroutines.CoroutineScope,
        key: String,
        message: String,
        undo: String,
        showAgainAfter: Boolean = false,
        commit: suspend () -> Unit,
    ) {
        // Hidden before the snackbar shows, so the row disappears at once.
        removed += key
        // Prefer the app scope so the delete still completes when this
        // screen is gone.
        (appScope ?: scope).launch {
            // Window in milliseconds, e.g. undoSec 5 gives 5000. A timeout returns null and
            // cancels the snackbar. A window of 0 or less returns null at once, so the commit runs
            // immediately.
            val undone = kotlinx.coroutines.withTimeoutOrNull(ui.undoSec * 1000L) {
                snackbar.showSnackbar(
                    message,
                    actionLabel = undo,
                    duration = androidx.compose.material3.SnackbarDuration.Indefinite,
                ) == androidx.compose.material3.SnackbarResult.ActionPerformed
            }
            // Only a pressed undo counts. Null (timed out) and false (dismissed without the
            // action) both go on to commit.
            if (undone == true) {
                removed -= key // restored in place — nothing was deleted
                return@launch
            }
            try {
                commit()
                // After a successful commit the key stays hidden unless showAgainAfter is set.
                if (showAgainAfter) removed -= key
            } catch (e: com.renvevia.shared.ApiException) {
                // On failure the row reappears, since nothing was deleted.
                removed -= key
                // The policy is adopted before sign-out, so it applies either way.
                e.policy?.let(onPolicy)
                if (e.isUnauthorized) onSignedOut()
                else snackbar.showSnackbar(e.message ?: "Something went wrong")
            }
        }
    }

    val canEdit: Boolean get() = com.renvevia.shared.Roles.canEditContent(role)
    val canManage: Boolean get() = com.renvevia.shared.Roles.canManage(role)

    /** Stored lookup ids for per-client API keys, or null without a store. */
    fun localKey() = store?.localKey()

    /** Email of this user as persisted in the store, or empty. */
    val email: String get() = store?.getPreference(KEY_EMAIL) ?: ""

    /** Runs [block] on [scope], then confirms via snackbar. */
    fun run(scope: kotlinx.coroutines.CoroutineScope, success: String? = null, block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
                // Shown only if block returns normally. Exceptions other than ApiException escape
                // the try.
                if (success != null) snackbar.showSnackbar(success)
            } catch (e: com.renvevia.shared.ApiException) {
                e.policy?.let(onPolicy)
                // An unauthorized error ends the session instead of showing a message.
                if (e.isUnauthorized) onSignedOut() else snackbar.showSnackbar(e.message ?: "Something went wrong")
            }
        }
    }

    companion object {
        const val KEY_EMAIL = "user_email"
    }
}
