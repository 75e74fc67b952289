package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvevia.shared.Playlist

// Quick-start dialog: previews the poll of a template and lets the user pick the
// playlist it goes on.
@Composable
private fun QuickStartDialog(
    template: GameTemplate,
    eventId: String,
    selectedPlaylistId: String?,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onSelect: (Playlist?) -> Unit,
) {
    val session = LocalSession.current
    val playlists = rememberLoader(eventId) {
        session.api.playlists(session.token, scopeParam(eventId))
    }
    // The account's fallback playlist, used when no playlist id was passed in.
    val me = rememberLoader { session.api.me(session.token) }
    // The playlist id picked in the picker; null defers to the passed-in or fallback playlist.
    var selectedPlaylist by remember { mutableStateOf<String?>(null) }
    // Set when the user picked "don't add" in the picker.
    var noPlaylist by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    // Empty until the playlists load, so currentPlaylist stays null and the dialog offers only
    // Close meanwhile.
    val playlistList = playlists.data.orEmpty()
    // "Don't add" means no playlist. Otherwise the picked playlist, else the passed-in or
    // fallback one, else the first playlist.
    val currentPlaylist = if (noPlaylist) null else {
        // The picker's choice wins, then the passed-in id, then the account fallback. If that id
        // matches no loaded playlist, the first playlist is used.
        playlistList.find { it.id == (selectedPlaylist ?: (selectedPlaylistId ?: me.data?.account?.fallbackPlaylistId)) }
            ?: playlistList.firstOrNull()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (currentPlaylist != null) {
                // The ?.let means this button never calls onSelect with null, even though onSelect
                // accepts a null playlist.
                Button(onClick = { currentPlaylist?.let(onSelect) }) {
                    QuickStartButtonLabel(currentPlaylist?.name ?: stringResource(R.string.game_dont_add))
                }
            } else {
                // Reached while playlists are still loading, when none exist, or after "don't add"
                // was picked; nothing is started.
                OutlinedButton(onClick = onDismiss) {
                    QuickStartCloseLabel()
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onEdit) {
                EditBeforeStartLabel()
            }
        },
        title = { Text(template.question, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Preview the poll content by rendering the template through a transient PollDraft.
                val draft = PollDraft.from(template)
                val ticketPrice = rememberLoader { session.api.previewPlaylists(session.token) }
                // 16f / 12f gives a 4:3 preview, about 1.33 wide per unit of height.
                TvPreview(draft, 16f / 12f, ticketPrice.data.orEmpty())
                Text(
                    stringResource(R.string.game_crowd, 10),
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Where it goes: the current playlist, or the user picks another.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    val name = currentPlaylist?.name ?: stringResource(R.string.game_dont_add)
                    Text(stringResource(R.string.game_show_on, name), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = { showPicker = true }) {
                        PollBuilderPickLabel()
                    }
                }
            }
        },
    )

    if (showPicker) {
        val noPlaylistText = stringResource(R.string.game_dont_add)
        // The leading null entry stands for "don't add" and is labelled with noPlaylistText.
        PickerDialog(
            title = stringResource(R.string.game_put_on_screen),
            items = listOf<Playlist?>(null) + playlistList,
            labelOf = { it?.name ?: noPlaylistText },
            selectedId = "",
            onPick = { selected ->
                if (selected == null) {
                    // selectedPlaylist is kept, so it still holds the earlier pick, but noPlaylist
                    // takes precedence while set.
                    noPlaylist = true
                } else {
                    // Clearing the flag is needed because picking "don't add" earlier would
                    // otherwise hide this choice.
                    noPlaylist = false
                    selectedPlaylist = selected.id
                }
            },
            onDismiss = { showPicker = false },
        )
    }
}
