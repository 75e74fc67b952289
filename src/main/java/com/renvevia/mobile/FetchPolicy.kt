/*
 * Loads the client policy from the backend into shared Compose state, so anything reading that
 * state recomposes once a request succeeds.
 */
package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.ApiClient
import com.renvevia.shared.ClientPolicy

// ── Backend calls ────────────────────────────────────────────────────────
@Suppress("TooGenericExceptionCaught")
internal suspend fun fetchPolicy(
    api: ApiClient,
    policy: MutableState<ClientPolicy?>,
) {
    runCatching { api.clientPolicy() }.onSuccess { policy.value = it }
    // A failure keeps the current policy.
}
