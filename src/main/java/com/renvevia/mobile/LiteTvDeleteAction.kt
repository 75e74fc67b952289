/*
 * Deletes the device's loop, unpairs the device by response id, refreshes state and then returns
 * through onBack.
 */
package com.renvevia.mobile

import com.renvevia.shared.ApiException
import com.renvevia.shared.DeviceResponse

private class LiteTvDeleteAction(
    private val session: Session,
    private val response: DeviceResponse,
    private val state: LiteState,
    private val onBack: () -> Unit,
) {
    suspend operator fun invoke() {
        try {
            session.api.deleteLoop(session.token, response.id)
        } catch (e: ApiException) {
            // A loop that is already gone does not stop the unpairing.
            if (e.statusCode != 404) throw e
        }
        // Reached only if deletion succeeded or returned 404; any other failure skips unpairing,
        // the refresh and onBack.
        session.api.unpair(session.token, response.id)
        state.refresh(session)
        onBack()
    }
}
