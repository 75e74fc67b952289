/*
 * Picks the screen for a session in priority order: a blocking policy, pending setup, simple mode,
 * first run, then the full home. The MutableState flags belong to the caller, and the callbacks
 * here change them to move between branches.
 */
package com.renvevia.mobile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvevia.shared.ClientPolicy
import com.renvevia.shared.LocalStore

@Composable
internal fun AppContent(blocked: ClientPolicy?, helpWhileBlocked: MutableState<Boolean>, signOut: () -> Unit, a: AuthState, store: LocalStore, firstRun: MutableState<Boolean>, afterSetup: MutableState<Boolean>, snackbar: SnackbarHostState, simpleShare: SimpleShare?, context: Context, shared: Uri?, onShareDone: () -> Unit, auth: MutableState<AuthState>, simple: MutableState<Boolean>, openAfterSwitch: MutableState<Route?>) {
    // The first true branch wins. Once no policy blocks, a is cast to SignedIn, so callers must
    // pass that state or the cast throws.
    when {
        blocked != null && helpWhileBlocked.value -> {
            BackHandler { helpWhileBlocked.value = false }
            HelpScreen({}, { helpWhileBlocked.value = false })
        }
        blocked != null -> UpdateRequiredScreen(
            blocked,
            { helpWhileBlocked.value = true },
            signOut,
        )
        // A signed-in account with pending setup must finish it first.
        (a as AuthState.SignedIn).setupPending -> SetupFlow(
            a.needPassword,
            {
                // Finishing setup starts onboarding and sets the first-run flags. If simple.value
                // is true, LiteHome still wins over FirstRunFlow on the next pass.
                Onboarding.startFirstRun(store)
                firstRun.value = true
                afterSetup.value = true
                // Setup is cleared last, and only then does this when stop choosing SetupFlow.
                auth.value = a.copy(setupPending = false)
            },
            signOut,
        )
        // Leaving simple mode persists the choice and keeps the route LiteHome passes in, so Home
        // can open at it.
        simple.value -> LiteHome(
            snackbar,
            simpleShare,
        ) { SimpleMode.set(context, store, false); openAfterSwitch.value = it; simple.value = false }
        firstRun.value -> FirstRunFlow(
            afterSetup.value,
            { firstRun.value = false },
        )
        else -> {
            val dest = openAfterSwitch.value
            // Switching to simple mode clears the stored route, so a later return to Home starts
            // without one.
            Home(
                snackbar,
                dest,
            ) { SimpleMode.set(context, store, true); openAfterSwitch.value = null; simple.value = true }
            // The share screen is drawn alongside Home only when a shared Uri exists.
            shared?.let { uri ->
                ShareToScreen(uri, onShareDone)
            }
        }
    }
}
