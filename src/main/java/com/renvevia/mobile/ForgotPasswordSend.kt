/*
 * Sends the trimmed email to the API's forgot-password call and stores the returned message in
 * sent. An ApiException's message goes into error, and the finally block always clears loading.
 */
package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.ApiClient
import com.renvevia.shared.ApiException

internal suspend fun forgotPasswordSend(
    apiClient: ApiClient,
    email: MutableState<String>,
    sent: MutableState<String?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val message = apiClient.forgotPassword(email.value.trim())
        sent.value = message
    } catch (exception: ApiException) {
        error.value = exception.message
    } finally {
        loading.value = false
    }
}
