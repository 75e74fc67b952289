package com.renvevia.mobile

import com.renvevia.shared.Playlist
import com.renvevia.shared.PlaylistItem
import com.renvevia.shared.VenueEvent

// Drop one item from the event's playlist and reload the slideshow.
suspend fun removePlaylistItem(
    session: Session,
    event: VenueEvent,
    items: List<PlaylistItem>,
    slideshow: Loader<Playlist>,
    index: Int,
) {
    // Sends the whole list minus position index; an out-of-range index sends it unchanged. Reload
    // happens only after the save returns.
    session.api.setEventPlaylist(
        session.token,
        event.id,
        items.filterIndexed { i, _ -> i != index },
    )
    slideshow.reload()
}
