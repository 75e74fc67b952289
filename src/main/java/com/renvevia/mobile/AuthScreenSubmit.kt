/*
 * Submits the sign-in or sign-up form held in Compose state, calling the API client's sign-up or
 * login with trimmed name and email. It passes the response and three flags to onAuthenticated. An
 * ApiException's message goes into errorMessage instead. The finally block sets loading to false
 * in every outcome, including other exceptions, which propagate.
 */
package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.ApiClient
import com.renvevia.shared.ApiException
import com.renvevia.shared.AuthResponse
import java.util.TimeZone

internal suspend fun authScreenSubmit(
    apiClient: ApiClient,
    onAuthenticated: (AuthResponse, Boolean, Boolean, Boolean) -> Unit,
    isSignUp: MutableState<Boolean>,
    accountName: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    inviteCode: MutableState<String>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val response: AuthResponse

        // Sign-up also sends the device's default time zone ID, and sends null when the invite
        // code is blank.
        if (isSignUp.value) {
            response = apiClient.signUp(
                accountName.value.trim(),
                email.value.trim(),
                password.value,
                inviteCode.value.takeIf { code -> code.isNotBlank() },
                TimeZone.getDefault().id,
            )
        } else {
            response = apiClient.login(email.value.trim(), password.value)
        }
        // Only logins check for pending setup and a password to change; a failed check counts as
        // none pending.
        val me = if (isSignUp.value) {
            null
        } else {
            runCatching { apiClient.me(response.token) }.getOrNull()
        }
        // The flags are, in order: sign-up, setup pending, and must change password.
        onAuthenticated(response, isSignUp.value, me?.setupPending ?: false, me?.user?.mustChangePassword ?: false)
    } catch (error: ApiException) {
        errorMessage.value = error.message
    } finally {
        loading.value = false
    }
}
