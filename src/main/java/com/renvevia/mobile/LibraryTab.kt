/*
 * Shows the Content tab, whose section index is owned by the caller and changed through
 * onSectionChange. The library and playlist sections are scoped by LocalScope's eventId, which
 * ScopeBar writes; the same shared value drives what both sections load. MediaSection loads media
 * for that scope and a pending-only filter, and passes its dialog states to the row builder. A row
 * sets one of these states, and the matching dialog at the end of MediaSection shows while that
 * state is non-null. Edits made in the dialogs call media.reload() so the list catches up.
 * TimingDialog edits an item's least and most seconds.
 */
package com.renvevia.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.MediaAsset

/** The Content tab: the library (section 0), playlists (1) and the schedule (2). */
@Composable
fun LibraryTab(onOpen: (Route) -> Unit, section: Int, onSectionChange: (Int) -> Unit) {
    val session = LocalSession.current
    // scopeState is shared. Setting its eventId here changes what both the library and the
    // playlists load.
    val scopeState = LocalScope.current
    // Events are fetched even on the schedule section. Until they arrive, ScopeBar gets an empty
    // list through orEmpty().
    val events = rememberLoader { session.api.events(session.token) }
    Column(Modifier.fillMaxSize()) {
        TabRow(section) {
            // Each label's index is the section number it selects, so this order must match the
            // when below.
            listOf(R.string.library_content, R.string.library_playlists, R.string.tab_schedule).forEachIndexed { i, label ->
                Tab(section == i, { onSectionChange(i) }, text = { Text(stringResource(label)) })
            }
        }
        // The library and the playlists belong to the everyday venue or to one event.
        if (section != 2) {
            // The scope bar is hidden on the schedule section, which takes no event scope.
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                ScopeBar(events.data.orEmpty(), scopeState.eventId) { scopeState.eventId = it }
            }
        }
        // This is null when no event is chosen, when the events have not loaded yet, or when the
        // id matches no loaded event.
        val event = events.data?.firstOrNull { it.id == scopeState.eventId }
        // Any section other than 0 or 1 falls through to the schedule; for example, 3 shows it
        // too.
        when (section) {
            // weight(1f) makes the section fill the height left under the tabs and the scope bar.
            0 -> MediaSection(scopeState.eventId, Modifier.weight(1f))
            1 -> PlaylistSection(event, onOpen, Modifier.weight(1f).padding(horizontal = 16.dp))
            else -> Column(Modifier.weight(1f).padding(horizontal = 16.dp)) { ScheduleTab(embedded = true) }
        }
    }
}

/** The media of the everyday venue or of one event, with the dialogs its rows open. */
@Composable
private fun MediaSection(eventId: String?, modifier: Modifier) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // When false, the list shows every item; when true, only pending ones.
    val pendingOnly = remember { mutableStateOf(false) }
    // Each of the next four states opens its dialog while non-null. Setting it back to null closes
    // that dialog.
    val timing = remember { mutableStateOf<MediaAsset?>(null) }
    val renaming = remember { mutableStateOf<MediaAsset?>(null) }
    // Holds the asset together with the names of the lists it is used in; the delete message
    // quotes those names.
    val deleting = remember { mutableStateOf<Pair<MediaAsset, List<String>>?>(null) }
    val details = remember { mutableStateOf<MediaAsset?>(null) }
    // The scope and the filter are passed to rememberLoader with the fetch. The request sends
    // "pending" when the filter is on, and null otherwise.
    val media = rememberLoader(eventId, pendingOnly.value) {
        session.api.listMedia(session.token, if (pendingOnly.value) "pending" else null, scopeParam(eventId))
    }
    // This string is resolved here because the remember calculation below is not composable and
    // cannot call stringResource.
    val msgEveryday = stringResource(R.string.made_everyday)
    // The builder is recreated only when the session or the loader changes. It holds the dialog
    // states so that rows can open dialogs.
    val list = remember(session, media) {
        ContentSectionListContent(session, scope, msgEveryday, media, ctx, pendingOnly, timing, renaming, deleting, details)
    }
    Column(modifier.padding(horizontal = 16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both chips read one boolean, so exactly one of them is ever selected.
            FilterChip(!pendingOnly.value, { pendingOnly.value = false }, label = { Text(stringResource(R.string.content_all)) })
            FilterChip(pendingOnly.value, { pendingOnly.value = true }, label = { Text(stringResource(R.string.content_pending)) })
        }
        // Once the media has loaded, the builder is invoked with the list.
        Loaded(media) { list(it) }
    }
    // The new title is trimmed before renameAsset receives it, together with the loader.
    renaming.value?.let { a ->
        TextFieldDialog(
            stringResource(R.string.rename), stringResource(R.string.name), a.title, stringResource(R.string.save),
            onConfirm = { t -> session.run(scope) { renameAsset(session, a, t.trim(), media) } },
            onDismiss = { renaming.value = null },
        )
    }
    // Closing the timing dialog clears its state. Saving reloads the loader from inside the
    // dialog.
    timing.value?.let { a -> TimingDialog(a, media) { timing.value = null } }
    // An empty list gives the plain warning. Otherwise each list name is quoted, so
    // ["Lobby","Bar"] reads 'Lobby', 'Bar'.
    deleting.value?.let { (a, lists) ->
        ConfirmDialog(
            stringResource(R.string.content_delete_title),
            if (lists.isEmpty()) stringResource(R.string.content_delete_desc)
            else stringResource(R.string.lite_delete_used, lists.joinToString(", ") { "'$it'" }),
            stringResource(R.string.content_delete_confirm),
            { session.run(scope) { session.api.deleteMedia(session.token, a.id); media.reload() } },
            { deleting.value = null },
            item = { Text(a.title) },
        )
    }
    // The details screen gets a callback that reloads the list after changes made there.
    details.value?.let { a -> MediaDetailsScreen(a, { details.value = null }, { media.reload() }) }
}

/** One library item: its thumbnail opens the file, the row its details, the menu the rest. */
@Composable
internal fun MediaRow(
    a: MediaAsset,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onAnnounce: (() -> Unit)?,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onTiming: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onDetails: () -> Unit,
) {
    val session = LocalSession.current
    val menu = remember { mutableStateOf(false) }
    // The whole row opens details. The thumbnail has its own click handler, which takes taps on
    // the picture, so tapping it opens the file instead.
    Row(Modifier.fillMaxWidth().clickable(onClick = onDetails).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        MediaThumb(a, Modifier.width(96.dp).aspectRatio(1.6f).clickable(onClick = onOpen))
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(a.title, maxLines = 1)
            // Null parts are dropped from the subtitle. For example, kind "image", status
            // "approved" and no timing give "image · approved".
            Text(
                listOfNotNull(a.kind, a.status, Format.timing(a.minSec, a.maxSec)).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Column {
            KitIconButton(UIcons.moreHoriz, a.title, KitTone.Neutral, { menu.value = true })
            DropdownMenu(menu.value, { menu.value = false }) {
                // Non-editors see only Share. For editors, approve and reject appear only for
                // pending items, and make-everyday only when onAnnounce is given. For example, a
                // pending item with no onAnnounce lists six entries, with Share first.
                val edits = if (session.canEdit) {
                    (if (a.status == "pending") listOf(R.string.approve to onApprove, R.string.reject to onReject) else emptyList()) +
                        listOfNotNull(onAnnounce?.let { R.string.make_everyday to it }) +
                        listOf(R.string.content_timing to onTiming, R.string.rename to onRename, R.string.delete to onDelete)
                } else emptyList()
                // Each choice closes the menu first.
                (listOf(R.string.share to onShare) + edits).forEach { (label, action) ->
                    DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { menu.value = false; action() })
                }
            }
        }
    }
}

/** How long one item may stay on screen: a least and a most, in seconds; blank means no limit. */
@Composable
private fun TimingDialog(a: MediaAsset, media: Loader<List<MediaAsset>>, onDismiss: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Only positive values are shown. A stored 0 or less becomes blank, which the dialog's hint
    // treats as no limit.
    val min = remember { mutableStateOf(a.minSec.takeIf { it > 0 }?.toString().orEmpty()) }
    val max = remember { mutableStateOf(a.maxSec.takeIf { it > 0 }?.toString().orEmpty()) }
    // The text is parsed again on every recomposition. The save button stays disabled unless both
    // fields parse and Format.validTiming accepts the pair.
    val minSec = Format.parseSeconds(min.value)
    val maxSec = Format.parseSeconds(max.value)
    val valid = minSec != null && maxSec != null && Format.validTiming(minSec, maxSec)
    val saved = stringResource(R.string.content_timing_saved)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = valid, onClick = {
                session.run(session.appScope ?: scope, saved) {
                    // These assertions rely on the button being enabled only when valid, which
                    // needs both values to be non-null.
                    session.api.setMediaTiming(session.token, a.id, minSec!!, maxSec!!)
                    media.reload()
                }
                onDismiss()
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.content_timing)) },
        text = {
            Column {
                Text(stringResource(R.string.content_timing_hint), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(min.value, { min.value = it }, label = { Text(stringResource(R.string.content_timing_min)) }, singleLine = true)
                OutlinedTextField(max.value, { max.value = it }, label = { Text(stringResource(R.string.content_timing_max)) }, singleLine = true)
                // The error text stays visible for as long as the current input fails validation.
                if (!valid) Text(stringResource(R.string.content_timing_invalid), color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
