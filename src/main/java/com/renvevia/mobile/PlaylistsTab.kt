/*
 * Builds the playlist screens: a section that loads playlists for one event or the whole venue and
 * offers creating and scheduling, and an editor that changes one playlist's items locally until
 * they are saved. The section keeps its create and schedule flags as state holders and hands them
 * to PlaylistListContent, so the list can open dialogs that the section draws. The editor copies
 * the loaded items into a state list and sets a dirty flag when items are added here or changed by
 * a row. Save sends the whole list. Media and polls offered for adding first pass through
 * pickable, which keeps only the entries the playlist's event may use.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.Playlist
import com.renvevia.shared.PlaylistItem
import com.renvevia.shared.VenueEvent

// ══════════════════════ Playlists ══════════════════════════════════════

@Composable
fun PlaylistSection(event: VenueEvent?, push: (Route) -> Unit, modifier: Modifier = Modifier) {
    val s = LocalSession.current
    val scope = rememberCoroutineScope()
    val eventId = event?.id
    // An archived event is frozen, so it gets no create button.
    val archived = event?.archived == true
    // The loader takes eventId as its key, the same value that sets the scope of the request.
    val list = rememberLoader(eventId) { s.api.playlists(s.token, scopeParam(eventId)) }
    val me = rememberLoader { s.api.me(s.token) }
    // These are held as state objects, not only as delegated vars, because PlaylistListContent
    // receives the holders themselves and can set them from inside the list.
    val creatingState = remember { mutableStateOf(false) }
    val schedulingState = remember { mutableStateOf<Playlist?>(null) }
    var creating by creatingState
    val scheduling by schedulingState
    // Resolved here because the copy action runs outside composition.
    val msgCopied = stringResource(R.string.made_everyday_copy)
    // The floating button is drawn after the list, so it sits on top of the list at the bottom
    // end.
    Box(modifier) {
        Loaded(list) { playlists ->
            PlaylistListContent(playlists, me, s, archived, push, event, eventId, scope, msgCopied, creatingState, schedulingState)
        }
        // The button needs both the edit right and an event that is not archived. A null event
        // does not count as archived, so editors also get the button on the venue-wide list.
        if (s.canEdit && !archived) {
            ExtendedFloatingActionButton(
                onClick = { creating = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            ) {
                Icon(UIcons.add, null)
                Text(stringResource(R.string.playlists_new))
            }
        }
    }
    if (creating) {
        TextFieldDialog(stringResource(R.string.playlists_new), stringResource(R.string.name), confirm = stringResource(R.string.create),
            // The creator reloads before navigating, so the new playlist is already listed when
            // the user comes back.
            onConfirm = { name -> s.run(scope, block = PlaylistCreator(s, name, eventId, list, push)) },
            onDismiss = { creating = false })
    }
    // A non-null playlist opens its schedule sheet. Dismissing sets the holder back to null, so
    // the sheet is gone on the next recomposition.
    scheduling?.let { p ->
        ScheduleSheet(p, onDismiss = { schedulingState.value = null })
    }
}

/** The item editor for one playlist. */
@Composable
fun PlaylistEditor(playlistId: String, onBack: () -> Unit) {
    val s = LocalSession.current
    val scope = rememberCoroutineScope()
    // The loader takes playlistId as its key. Media and polls are fetched separately and do not
    // depend on which playlist is open.
    val detail = rememberLoader(playlistId) { s.api.playlist(s.token, playlistId) }
    val media = rememberLoader { s.api.listMedia(s.token, "approved", "all") }
    val polls = rememberLoader { s.api.games(s.token, "all") }

    // This is the working copy of the playlist's items. Additions here and changes made by rows
    // all go through this list, and only Save sends it to the server.
    val items = remember { mutableStateListOf<PlaylistItem>() }
    val dirtyState = remember { mutableStateOf(false) }
    var dirty by dirtyState
    // Which dialog is open: "add", "poll" or "delete".
    var dialog by remember { mutableStateOf<String?>(null) }

    // Reseed the editable copy whenever a new playlist is loaded.
    LaunchedEffect(detail.data) {
        // This runs each time a new detail value arrives, so any unsaved local edits are replaced
        // when the playlist loads again.
        detail.data?.let {
            items.clear(); items += it.items
            dirty = false
        }
    }
    // These lookups let each row show its media or poll. They stay empty until those loaders have
    // data, and if an id repeats, the last entry wins.
    val mediaById = media.data.orEmpty().associateBy { it.id }
    val pollById = polls.data.orEmpty().associateBy { it.id }
    val saved = stringResource(R.string.saved)
    val madeDefault = stringResource(R.string.playlists_made_default)

    // This is null for a venue-wide playlist. In that case pickable offers only venue-wide media
    // and polls.
    val eventId = detail.data?.eventId
    // Example: with eventId e1 and media [A(e1), B(none), C(e2), D(e1)], pickable returns [A, D,
    // B]. C is dropped, and because the sort is stable, A stays before D.
    val pickableMedia = pickable(media.data.orEmpty(), eventId) { it.eventId }
    val pickablePolls = pickable(polls.data.orEmpty(), eventId) { it.eventId }
    val thisEvent = stringResource(R.string.picker_this_event)

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
        // Everything below, including the edit controls and the dialogs, appears only once the
        // playlist detail has loaded.
        Loaded(detail) { p ->
            Text(p.name, style = MaterialTheme.typography.headlineSmall)
            if (s.canEdit) {
                Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        s.run(scope, saved) {
                            // This is a copy, not the live list, so what was sent stays fixed
                            // while the user keeps editing.
                            val sent = items.toList()
                            s.api.updatePlaylist(s.token, p.id, p.name, sent)
                            // Reached only if updatePlaylist returns without throwing, so a failed
                            // save leaves Save enabled, and so do edits made while it ran.
                            dirty = items.toList() != sent
                        }
                    }, enabled = dirty) { Text(stringResource(R.string.save)) }
                    OutlinedButton(onClick = { dialog = "add" }) { Text(stringResource(R.string.playlist_add)) }
                    OutlinedButton(onClick = { dialog = "poll" }) { Text(stringResource(R.string.playlist_add_poll)) }
                }
            }
            if (items.isEmpty()) EmptyHint(stringResource(R.string.playlist_empty))
            // Each row moves or removes its entry by position, so when the same media appears twice
            // only the tapped entry changes.
            val row = PlaylistEditorItem(items, mediaById, pollById, s, items, dirtyState)
            LazyColumn(Modifier.weight(1f)) {
                // Each row gets only its index and reads its entry from items.
                itemsIndexed(items) { index, _ -> with(row) { Item(index) } }
            }
            if (s.canManage) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only a venue-wide playlist, one with no event, can be made the account's
                    // fallback playlist.
                    if (p.eventId == null) {
                        OutlinedButton(onClick = {
                            s.run(scope, madeDefault) { s.api.updateAccount(s.token, fallbackPlaylistId = p.id) }
                        }) { Text(stringResource(R.string.playlists_make_default)) }
                    }
                    val context = LocalContext.current
                    KitTextButton(UIcons.delete, stringResource(R.string.delete), KitTone.Danger, {
                        // When undo is on for playlists, the delete is queued under a key for this
                        // playlist and the editor closes at once. Otherwise a confirm dialog asks
                        // first.
                        if (s.undoFor("playlist")) {
                            s.removeWithUndo(scope, "playlist:${p.id}",
                                context.getString(R.string.kit_deleted, p.name),
                                context.getString(R.string.lite_undo)) {
                                s.api.deletePlaylist(s.token, p.id)
                            }
                            onBack()
                        } else dialog = "delete"
                    })
                }
            }
            // The dialog string lets only one dialog be open at a time. Each pick adds the item to
            // the end of items and sets dirty, and sending is left to Save. A poll is added with a
            // 30 second duration, while media gets the PlaylistItem defaults.
            when (dialog) {
                "add" -> PickerDialog(stringResource(R.string.playlist_add), pickableMedia,
                    label = { "${it.title} (${it.kind})${if (it.eventId != null) " · $thisEvent" else ""}" },
                    empty = stringResource(R.string.content_empty),
                    onPick = { items += PlaylistItem(mediaId = it.id); dirty = true },
                    onDismiss = { dialog = null })
                "poll" -> PickerDialog(stringResource(R.string.playlist_add_poll), pickablePolls,
                    label = { "${it.results.question}${if (it.eventId != null) " · $thisEvent" else ""}" },
                    empty = stringResource(R.string.polls_empty),
                    onPick = { items += PlaylistItem(gameId = it.id, durationSec = 30); dirty = true },
                    onDismiss = { dialog = null })
                "delete" -> ConfirmDialog(stringResource(R.string.playlist_delete_title, p.name),
                    stringResource(R.string.playlist_delete_desc), stringResource(R.string.delete),
                    onConfirm = {
                        s.run(scope) {
                            // onBack comes after the delete call in the same block, so the editor
                            // closes only if deletePlaylist returns without throwing.
                            s.api.deletePlaylist(s.token, p.id)
                            onBack()
                        }
                    },
                    onDismiss = { dialog = null },
                    item = { Text(p.name, style = MaterialTheme.typography.bodyMedium) })
            }
        }
    }
}

/** Items a playlist of [eventId] may reference: its own event's ones and
 * venue-wide ones (no event), the venue-wide ones last. */
fun <T> pickable(all: List<T>, eventId: String?, eventOf: (T) -> String?): List<T> =
    all.filter { eventOf(it) == null || eventOf(it) == eventId }
        .sortedBy { if (eventOf(it) == null) 1 else 0 }
