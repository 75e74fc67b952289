package com.renvevia.mobile

import com.renvevia.shared.Playlist

/**
 * Make this playlist the one that plays every day, via `makePlaylistEveryday`.
 */
internal class PlaylistEverydayAction(
  private val session: Session,
  private val playlist: Playlist,
) : suspend () -> Unit {
    /**
     * Any exception from the API call is not caught here and reaches the caller.
     */
    override suspend operator fun invoke() {
  session.api.makePlaylistEveryday(session.token, playlist.id)
    }
}
