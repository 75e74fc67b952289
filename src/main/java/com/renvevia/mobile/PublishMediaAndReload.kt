package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.MediaAsset

/** Publish a single asset to this device, then reload the device. */
suspend fun publishMediaAndReload(
    session: Session, response: DeviceResponse, asset: MediaAsset,
    device: Loader<DeviceResponse>,
) {
    session.api.publishMedia(session.token, response.id, asset.id)
    // This reload runs only after publishMedia returns; if it throws, the reload is skipped.
    device.reload()
}
