package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.Playlist

// Stores the playlist's id on the device; a null playlist is sent as an empty id.
suspend fun updateDeviceWithPlaylist(
    session: Session, response: DeviceResponse, playlist: Playlist?,
    device: Loader<DeviceResponse>,
) {
    // A missing playlist still sends playlistId, as an empty string rather than null.
    val id = playlist?.id ?: ""
    session.api.updateDevice(
        session.token, response.id,
        playlistId = id,
    )
    // The result of updateDevice is discarded; the device is reloaded instead.
    device.reload()
}
