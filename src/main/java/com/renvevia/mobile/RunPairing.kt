package com.renvevia.mobile

import androidx.compose.runtime.MutableState

import com.renvevia.shared.ApiException
import com.renvevia.shared.DeviceResponse

/** Claims the entered pairing code under the entered name, as one flow
 *  that always comes back to reset loading. */
internal suspend fun runPairing(
    session: Session,
    code: MutableState<String>,
    name: MutableState<String>,
    replaces: MutableState<String>,
    paired: MutableState<DeviceResponse?>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        // Code and name are trimmed first. A failed call leaves any earlier paired value in place.
        paired.value = session.api.claimPairing(
            code.value.trim(),
            name.value.trim(),
            session.token,
            // Device this pairing replaces, if any.
            replaces = replaces.value,
        )
    } catch (e: ApiException) {
        errorMessage.value = e.message
    } finally {
        // Runs on success, on an API error and on any other exception that escapes.
        loading.value = false
    }
}
