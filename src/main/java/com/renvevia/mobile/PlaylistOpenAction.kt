/*
 * Pushing this playlist's id as a route opens the editor screen for it.
 */
package com.renvevia.mobile

import com.renvevia.shared.Playlist

/**
 * Open the playlist's editor.
 */
internal class PlaylistOpenAction(
  private val push: (Route) -> Unit,
  private val playlist: Playlist,
) : () -> Unit {
    override operator fun invoke() {
  push(Route.PlaylistEditor(playlist.id))
    }
}
