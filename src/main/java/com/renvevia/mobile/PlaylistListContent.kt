/*
 * Shows the Playlists tab as a scrolling column of playlist cards, where tapping a card pushes the
 * editor route for that playlist. Each card body is drawn by PlaylistSectionContent. All cards
 * share the same session, scope and scheduling state, and the account's fallback playlist id from
 * the me loader.
 */
package com.renvevia.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvevia.shared.Me
import com.renvevia.shared.Playlist
import com.renvevia.shared.VenueEvent
import kotlinx.coroutines.CoroutineScope

/** The Playlists tab's playlist list: playlist cards, each opening the playlist editor. */
@Composable
internal fun PlaylistListContent(
    playlists: List<Playlist>,
    me: Loader<Me>,
    session: Session,
    archived: Boolean,
    push: (Route) -> Unit,
    event: VenueEvent?,
    eventId: String?,
    scope: CoroutineScope,
    msgCopied: String,
    creating: MutableState<Boolean>,
    scheduling: MutableState<Playlist?>,
) {
    // Null while the me loader has no data or no account, and then every card gets a null
    // fallback.
    val fallbackId = me.data?.account?.fallbackPlaylistId
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // This tests the unfiltered list, so the hint shows only when no playlists were passed in,
        // not when all are hidden.
        if (playlists.isEmpty()) {
            item { with(PlaylistSectionEmptyHint(session, archived, creating)) { Content() } }
        }
        // Playlists marked removed in the session are hidden.
        val visiblePlaylists = playlists.filterNot { session.isRemoved("playlist:" + it.id) }
        // Keying by id keeps each card's Compose state with its playlist when others are hidden or
        // reordered.
        items(visiblePlaylists, key = { it.id }) { pl ->
            Card(
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clickable { push(Route.PlaylistEditor(pl.id)) },
            ) {
                with(PlaylistSectionContent(
                    playlist = pl,
                    session = session,
                    fallback = fallbackId,
                    event = event,
                    archived = archived,
                    eventId = eventId,
                    scope = scope,
                    msgCopied = msgCopied,
                    scheduling = scheduling,
                )) { Content() }
            }
        }
        // The spacer ends the list in every case, including an empty one.
        item(content = playlistsListSpacer)
    }
}
