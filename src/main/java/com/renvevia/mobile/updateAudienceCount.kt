/*
 * Sends the enabled flag for this device to the API, then reloads the device loader.
 */
package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse

internal suspend fun updateAudienceCount(
    session: Session,
    response: DeviceResponse,
    enabled: Boolean,
    device: Loader<DeviceResponse>
) {
    session.api.setCountAudience(session.token, response.id, enabled)
    // Runs only after setCountAudience returns; if that call throws, no reload happens.
    device.reload()
}
