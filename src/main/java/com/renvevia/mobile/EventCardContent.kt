/*
 * Draws one venue event as a row: a 40dp icon tile picked by the event's kind, next to a column
 * with a title row of conditional chips, a line with the kind and time range, and a line listing
 * screens. Text comes from the event, string resources and Format helpers, and nothing is stored
 * or changed. Times are shown in the zone the caller passes.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvevia.shared.VenueEvent
import java.time.ZoneId

/**
 * Visual content of one event card: an icon tile, the event name with its
 * status chips, the kind and time range, and the screens it runs on.
 */
@Composable
internal fun ColumnScope.EventCardContent(
    event: VenueEvent,
    zone: ZoneId,
) {
    Row(
        verticalAlignment = Alignment.Top,
    ) {
        IconTile(
            size = 40.dp,
        ) {
            // A null content description means screen readers skip the icon, and the name text
            // carries its meaning instead.
            Icon(eventKindIcon(event.kind), null)
        }
        // weight(1f) gives this column all the row width left after the tile, so long text wraps
        // instead of overflowing.
        Column(
            modifier = Modifier.weight(1f).padding(start = 12.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weighting the name lets the chips keep their natural width while the name
                // shrinks or wraps.
                Text(
                    event.name,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                // Status chips: live, archived (with retention), pending and expired uploads.
                if (event.liveNow) Chip(stringResource(R.string.events_live), KitDaylight.goodSoft)
                if (event.archived) Chip(Format.retention(event.deletesAt), MaterialTheme.colorScheme.errorContainer)
                if (event.pendingUploads > 0) {
                    Chip(
                        stringResource(R.string.events_pending, event.pendingUploads),
                        KitDaylight.warnSoft,
                    )
                }
                // Archived events hide the expired count, so an archived event with 3 expired
                // uploads shows only its retention chip.
                if (event.expiredUploads > 0 && !event.archived) {
                    Chip(
                        stringResource(R.string.events_expired, event.expiredUploads),
                        MaterialTheme.colorScheme.surfaceVariant,
                    )
                }
            }
            Text(
                "${eventKindLabel(event.kind)} · " +
                    "${Format.eventTime(event.startsAt, zone)} → ${Format.eventTime(event.endsAt, zone)}",
                style = MaterialTheme.typography.bodySmall,
            )
            // An empty list falls back to a resource string; otherwise names are joined with the
            // default ", " separator, so screens A and B read "A, B".
            val screens =
                if (event.screens.isEmpty()) stringResource(R.string.events_no_screens)
                else event.screens.joinToString { it.name }
            Text(
                screens,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
