/*
 * Renders one nearby screen's card body: a header row with the name and a reachability chip, then
 * either a status line with control chips or a host and port fallback. The status JSON decides
 * which branch shows. When it holds an "override" object, that object supplies the "showing" text
 * and is also handed to NearbyChipActions, which offers a stop chip only in that case. sendTo and
 * found are not read here; they are passed straight through to the chips.
 */
package com.renvevia.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The card's body: title, a reachability chip, what it's doing —
 * and the control chips. The chip row wraps in a FlowRow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NearbyCardContent(
    nearby: Nearby,
    session: Session,
    scope: CoroutineScope,
    context: Context,
    sendTo: MutableState<Nearby?>,
    found: SnapshotStateMap<String, Nearby>,
) {
    Column(
        Modifier
            .padding(14.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The name falls back to host when null; weight(1f) gives it all the width the chip
            // leaves, so the chip stays at the end.
            Text(
                nearby.name ?: nearby.host,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
            )
            Chip(
                stringResource(
                    when {
                        // A null status is read as not found, so this check must come before the
                        // cloudOnline lookup.
                        nearby.status == null -> R.string.nearby_not_found
                        // optBoolean yields false when the key is missing, so a status without
                        // "cloudOnline" shows the Wi-Fi-only label.
                        nearby.status.optBoolean("cloudOnline") -> R.string.nearby_online
                        else -> R.string.nearby_wifi_only
                    },
                ),
            )
        }
        // The elvis fallback runs only when status is null, because the let block ends in a
        // Unit-returning composable and never yields null.
        nearby.status?.let { status ->
            val override = status.optJSONObject("override")
            Text(
                if (override != null) {
                    stringResource(
                        R.string.nearby_showing,
                        override.optString("title"),
                        override.optString("by"),
                    )
                } else {
                    stringResource(
                        R.string.nearby_playing,
                        status.optString("nowPlaying").ifBlank { "—" },
                    )
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // FlowRow wraps the controls onto further lines when they don't fit.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // override may be null here, and the chip row uses that to decide whether the stop
                // chip appears.
                NearbyChipActions(nearby, override, session, scope, context, sendTo, found)
            }
        } ?: Text(
            "${nearby.host}:${nearby.port}${nearby.error?.let { " · $it" } ?: ""}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
