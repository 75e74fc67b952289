package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.Playlist

// Stores the playlist's id on the device; a null playlist is sent as an empty id.
suspend fun updateDeviceWithPlaylist(
    session: Session, response: DeviceResponse, playlist: Playlist?,
    device: Loader<DeviceResponse>,
) {
    // A missing playlist still sends fallbackPlaylistId, as an empty string rather than null.
    val id = playlist?.id ?: ""
    session.api.updateDevice(
        session.token, response.id,
        fallbackPlaylistId = id,
    )
    // The result of updateDevice is discarded; the device is reloaded instead.
    device.reload()
}
