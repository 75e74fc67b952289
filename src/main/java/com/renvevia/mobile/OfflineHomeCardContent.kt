/*
 * Draws one offline screen as a card: a header row with the screen name and a status chip, a
 * host:port line with an optional last-sync time, an error hint when the screen was not found, any
 * live progress text, and a flow row of per-screen actions. The chip text comes from the nullable
 * ScreenStatus compared against the current playlist version. The shared state (progress, message,
 * rev, statusMap) is handed unchanged to OfflineHomeRowContent, whose actions can write to it. The
 * card reads progress by screen id, so it recomposes when that entry changes.
 */
package com.renvevia.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvevia.shared.OfflineLibrary
import com.renvevia.shared.OfflinePlaylist
import com.renvevia.shared.OfflineScreen
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every value comes from the caller, and the mutable ones are shared
 * with the rest of the offline home UI.
 */
internal class OfflineHomeCardContent(
    private val screen: OfflineScreen,
    private val context: Context,
    private val status: ScreenStatus?,
    private val progress: SnapshotStateMap<String, String>,
    private val playlist: OfflinePlaylist,
    private val library: OfflineLibrary,
    private val scope: CoroutineScope,
    private val phone: String,
    private val message: MutableState<String?>,
    private val rev: MutableIntState,
    private val statusMap: SnapshotStateMap<String, ScreenStatus>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            screen.name,
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The order of the checks decides the label. A null status means no check
                        // result yet. An unreachable screen shows "not found" whatever its
                        // version. A version equal to the playlist's shows "up to date". For
                        // example, a reachable screen reporting version 3 against playlist version
                        // 4 falls through to "changes not sent".
                        val stateLabel = when (status) {
            null -> R.string.offline_checking
            else -> when {
                !status.reachable -> R.string.offline_not_found
                status.version == playlist.version -> R.string.offline_up_to_date
                status.version == null -> R.string.offline_no_playlist
                else -> R.string.offline_changes_not_sent
            }
        }
                        Chip(stringResource(stateLabel))
                    }
                    // A syncedAtMs of zero or below counts as never synced and leaves the suffix
                    // empty. Otherwise the time is formatted in the device's zone and prefixed
                    // with " · ", so the line reads host:port · synced-at text.
                    val synced = if (screen.syncedAtMs > 0)
                        " · " + context.getString(
                            R.string.offline_synced_at,
                            Format.clockAt(Instant.ofEpochMilli(screen.syncedAtMs), ZoneId.systemDefault()))
                    else ""
                    Text(
                        "${screen.host}:${screen.port}$synced",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The hint needs a finished check: while status is null, meaning still
                    // checking, no hint is shown.
                    if (status != null && !status.reachable) {
                        Text(
                            stringResource(R.string.offline_not_found_hint),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Progress text is keyed by screen id and appears only while an entry for this
                    // screen exists in the map.
                    progress[screen.id]?.let { line ->
                        Text(
                            line,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The row content gets the same shared state, so its actions can update
                        // progress, message, rev and statusMap, and this card reflects them.
                        with(OfflineHomeRowContent(library, context, scope, screen, progress, playlist, phone, message, rev, statusMap)) {
                            Content()
                        }
                    }
        }
    }
}
