/*
 * Sends the trimmed name, email, phone and purpose to the API's waitlist call and sets done on
 * success. An ApiException's message goes into error. The finally block always clears busy, even
 * when another exception propagates.
 */
package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.ApiClient
import com.renvevia.shared.ApiException

private suspend fun waitlistSubmit(
    apiClient: ApiClient,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    purpose: MutableState<String>,
    done: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        apiClient.joinWaitlist(name.value.trim(), email.value.trim(), phone.value.trim(), purpose.value.trim())
        done.value = true
    } catch (e: ApiException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
