/*
 * Appends an asset to an event's playlist by sending the whole current list plus one new item,
 * then reloads the slideshow; if the call throws, no reload happens.
 */
package com.renvevia.mobile

import com.renvevia.shared.MediaAsset
import com.renvevia.shared.Playlist
import com.renvevia.shared.PlaylistItem
import com.renvevia.shared.VenueEvent

suspend fun addSlideToPlaylist(session: Session, event: VenueEvent, items: List<PlaylistItem>, asset: MediaAsset, slideshow: Loader<Playlist>) {
    session.api.setEventPlaylist(session.token, event.id, items + PlaylistItem(asset.id))
    slideshow.reload()
}
