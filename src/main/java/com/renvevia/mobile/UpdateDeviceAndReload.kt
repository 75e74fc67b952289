package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse

/** Clears the device's place label, then reloads the device. */
internal suspend fun updateDeviceAndReload(
    session: Session,
    d: DeviceResponse,
    device: Loader<DeviceResponse>,
) {
    // Sends an empty place string; the reload is skipped if this call throws.
    session.api.updateDevice(
        session.token, d.id,
        place = "",
    )
    device.reload()
}
