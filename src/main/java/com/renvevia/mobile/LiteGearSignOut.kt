/*
 * Signs out locally even when the server logout call fails.
 */
package com.renvevia.mobile

internal suspend fun liteGearSignOut(session: Session) {
    runCatching { session.api.logout(session.token) } // best-effort
    session.onSignedOut()
}
