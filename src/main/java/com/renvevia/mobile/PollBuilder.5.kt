package com.renvevia.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.GameSession
import com.renvevia.shared.Playlist

/**
 * Shows a dialog for picking a playlist to put on screen; onClose runs only when it is dismissed
 * with nothing picked.
 */
@Composable
private fun PutOnScreen(
    session: GameSession,
    openPlaylist: (com.renvevia.shared.Playlist) -> Unit,
    onClose: () -> Unit,
) {
    val s = LocalSession.current
    // The session id is passed as the loader key; a session without an eventId requests "all".
    val playlists = rememberLoader(session.id) {
        s.api.playlists(s.token, session.eventId ?: "all")
    }
    val archived = rememberLoader {
        s.api.events(s.token)
    }.data.orEmpty().filter { it.archived }.map { it.id }.toSet()
    // Playlists of archived events are left out of the picker.
    val all = playlists.data.orEmpty().filter { it.eventId !in archived }
    // Set once a playlist is picked, so the dialog goes away without calling onClose.
    var toEditor by remember { mutableStateOf(false) }
    // Returning early drops PickerDialog from the composition once a pick is made.
    if (toEditor) return
    PickerDialog(
        title = stringResource(R.string.game_put_on_screen),
        items = all,
        label = { it.name },
        emptyText = stringResource(R.string.playlists_empty),
        onPick = {
            toEditor = true
            openPlaylist(it)
        },
        onDismiss = { if (!toEditor) onClose() },
    )
}

@Composable
private fun Label(text: String) {
    androidx.compose.material3.Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
    )
}
