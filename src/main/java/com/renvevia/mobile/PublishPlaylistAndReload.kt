package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.Playlist

/** Publish a playlist to this device, then reload the device. */
suspend fun publishPlaylistAndReload(
    session: Session, response: DeviceResponse, playlist: Playlist,
    device: Loader<DeviceResponse>,
) {
    session.api.publishPlaylist(session.token, response.id, playlist.id)
    // This reload runs only after publishPlaylist returns; if it throws, the reload is skipped.
    device.reload()
}
