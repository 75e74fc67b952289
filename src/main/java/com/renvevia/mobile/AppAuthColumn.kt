/*
 * Shows the signed-out screen: notices for shares waiting on sign-in, then the auth screen. A
 * successful sign-in saves the session to the local store, hands queued shares to the user and
 * sets auth to SignedIn. Guest and offline choices only set the caller's flags to true.
 */
package com.renvevia.mobile

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvevia.shared.ApiClient
import com.renvevia.shared.LocalStore

@Composable
internal fun AppAuthColumn(shared: Uri?, onShareDone: () -> Unit, simpleShare: SimpleShare?, api: ApiClient, guestCast: MutableState<Boolean>, offline: MutableState<Boolean>, store: LocalStore, auth: MutableState<AuthState>) {
    Column {
        // A dismissed notice for an incoming shared Uri reports completion through onShareDone.
        if (shared != null) ShareNeedsSignIn(onShareDone)
        // Dismissing a share started while signed out empties the send queue and clears the
        // pending share.
        simpleShare?.takeIf { it.whileSignedOut }?.let { pending ->
            ShareNeedsSignIn { SendQueue.discardAll(""); pending.clear() }
        }
        AuthScreen(api, { guestCast.value = true }, { offline.value = true }) { resp, firstCredential, isSimple, mustChangePassword ->
            store.putString("user_token", resp.token)
            store.putString("account_id", resp.accountId)
            store.putString("user_id", resp.userId)
            store.putString("user_role", resp.role)
            SendQueue.claim(resp.userId)  // hand queued shares over to the signed-in user
            if (firstCredential) Onboarding.startFirstRun(store)
            // A sign-in with setup pending finishes it first, with a password step only when one
            // must change.
            auth.value = AuthState.SignedIn(resp.token, resp.role, needPassword = mustChangePassword, setupPending = isSimple)
        }
    }
}
