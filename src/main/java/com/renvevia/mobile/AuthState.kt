package com.renvevia.mobile

/**
 * Sealed, so a when over these three states needs no else branch.
 */
internal sealed interface AuthState {
    data object Checking : AuthState

    /** Signed in with an API token and a role. */
    data class SignedIn(
        val token: String,
        val role: String,
        /** Whether setup is still pending. */
        val setupPending: Boolean = false,
        /** Whether a password still has to be set. */
        val needPassword: Boolean = false,
    ) : AuthState

    data object SignedOut : AuthState
}
