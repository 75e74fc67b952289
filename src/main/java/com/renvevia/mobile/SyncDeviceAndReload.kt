package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse

/** Asks the backend to sync the device, then reloads it. */
internal suspend fun syncDeviceAndReload(
    session: Session,
    d: DeviceResponse,
    now: Boolean,
    device: Loader<DeviceResponse>,
) {
    // Reload runs only after this call returns; if it throws, no reload.
    session.api.syncDevice(session.token, d.id, now)
    device.reload()
}
