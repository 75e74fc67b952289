/*
 * Renders one playlist as a card body inside a column: a header row with the name and optional
 * chips, a localized item count and duration line, and, for editing sessions, action buttons.
 * Scheduling is handed back by writing the playlist into the shared scheduling state. Copying runs
 * a PlaylistEverydayAction through the session on the given scope, passing msgCopied along.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvevia.shared.Playlist
import com.renvevia.shared.VenueEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Card content for one playlist: name and chips, the item summary and, for sessions
 * that can edit, the schedule and copy actions.
 */
internal class PlaylistSectionContent(
    private val playlist: Playlist,
    private val session: Session,
    private val fallback: String?,
    private val event: VenueEvent?,
    private val archived: Boolean,
    private val eventId: String?,
    private val scope: CoroutineScope,
    private val msgCopied: String,
    private val scheduling: MutableState<Playlist?>,
) {
    @Composable
    fun ColumnScope.Content() = Column(modifier = Modifier.padding(start = 14.dp, end = 6.dp, top = 12.dp, bottom = 4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                playlist.name,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Both chips can show together when the fallback playlist is also the event's
            // playlist.
            if (playlist.id == fallback) Chip(stringResource(R.string.playlists_default))
            // With no event, the comparison is against null, so any non-null id skips the
            // main-slideshow chip.
            if (playlist.id != event?.playlistId) Unit else Chip(stringResource(R.string.playlist_main_slideshow))
        }
        // The item count is passed twice: once to pick the plural form and once as the first
        // format argument. For example, 3 items lasting 95 seconds pick the form for 3, with
        // Format.duration(95) as the second argument.
        Text(
            pluralStringResource(
                R.plurals.playlists_summary, playlist.items.size, playlist.items.size,
                Format.duration(playlist.durationSec.toLong()),
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // A read-only session can't change playlists, so neither action is offered.
        if (!session.canEdit) Unit else Row {
            // Keyed on playlist so the click always writes the playlist currently shown.
            val onSchedule = remember(playlist) { { scheduling.value = playlist } }
            // Archived playlists get no schedule button, but can still be copied.
            if (!archived) TextButton(onClick = onSchedule) {
                Text(stringResource(R.string.playlist_schedule))
            }
            // The copy action is offered only when an event id is present.
            if (eventId != null) {
                // Every captured value is a key, so the click never runs with a stale session,
                // scope, message or playlist.
                val copySection = remember(
                    session,
                    scope,
                    msgCopied,
                    playlist,
                ) { { session.run(scope, msgCopied, PlaylistEverydayAction(session, playlist)) } }
                TextButton(
                    onClick = copySection,
                ) {
                    Text(stringResource(R.string.make_everyday_copy))
                }
            }
        }
    }
}
