package com.renvevia.shared

/** The signed-in user, their account and the client policy. */
data class Me(
    val user: TeamMember,
    val account: Account,
    val policy: ClientPolicy? = null,
) {
    // Setup is pending while the password must change or the account still needs setup.
    val setupPending: Boolean
        get() = user.mustChangePassword || account.needsSetup
}
