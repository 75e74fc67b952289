/*
 * Sends both password fields' current values with the session token to the server.
 */
package com.renvevia.mobile

import androidx.compose.runtime.MutableState

suspend fun changePasswordRequest(s: Session, current: MutableState<String>, next: MutableState<String>) {
    s.api.changePassword(s.token, current.value, next.value)
}
