package com.renvevia.mobile

import com.renvevia.shared.Playlist

/** Create a playlist from its name, reload the list, then open it in the editor. */
internal class PlaylistCreator(
    private val session: Session,
    private val name: String,
    private val eventId: String?,
    private val playlists: Loader<List<Playlist>>,
    private val push: (Route) -> Unit,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // A failed create throws here, so the list is neither reloaded nor navigated.
        val created = session.api.createPlaylist(session.token, name, emptyList(), eventId)
        playlists.reload()
        push(Route.PlaylistEditor(created.id))
    }
}
