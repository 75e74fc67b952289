/*
 * Renders the header for one event: its name, a line with kind and start and end times in the
 * given zone, a live chip, an archived chip, and then at most one nudge card. The nudge, built by
 * NeedsYou, points at the part that needs the user. Its button writes to the shared part state,
 * which the conditions below also read. So opening that part hides the nudge on the next
 * recomposition.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.VenueEvent
import java.time.ZoneId

/** The selected event's identity and next step. */
internal class EventDetailHeader(
    private val waiting: Int,
    private val session: Session,
    private val part: MutableState<EventPart>,
    private val zone: ZoneId,
) : @Composable (VenueEvent) -> Unit {
    @Composable override fun invoke(e: VenueEvent) {
        Text(
            e.name,
            style = MaterialTheme.typography.headlineSmall,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Reads as "kind · start → end". The weight with fill = false lets the text shrink to
            // leave room for the live chip, but it does not stretch when short.
            Text(
                eventKindLabel(e.kind) +
                    " · " + Format.eventTime(e.startsAt, zone) +
                    " → " + Format.eventTime(e.endsAt, zone),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (e.liveNow) {
                Chip(stringResource(R.string.events_live), KitDaylight.goodSoft)
            }
        }
        // The archived chip embeds the retention text that Format derives from deletesAt.
        if (e.archived) {
            Chip(
                stringResource(
                    R.string.event_archived,
                    Format.retention(e.deletesAt),
                ),
                MaterialTheme.colorScheme.errorContainer,
            )
        }
        // The nudge is left out while the part it leads to is already open.
        if (waiting > 0 && session.canEdit && part.value != EventPart.Guests) {
            // The approval nudge takes priority: when both nudges apply, only this one shows. The
            // count is passed twice, once to choose the plural form and once as the format
            // argument.
            NeedsYou(
                LocalContext.current.resources
                    .getQuantityString(R.plurals.event_needs_approval, waiting, waiting),
                stringResource(R.string.event_review),
            ) { part.value = EventPart.Guests }
        } else if (e.screens.isEmpty() && !e.archived && part.value != EventPart.Screens) {
            // Unlike the approval nudge, this one does not check canEdit. It is skipped for
            // archived events.
            NeedsYou(
                stringResource(R.string.event_needs_screens),
                stringResource(R.string.event_pick_screens),
            ) { part.value = EventPart.Screens }
        }
    }
}

/** A nudge: what needs the user now, and the button that leads there. */
@Composable
private fun NeedsYou(text: String, action: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(top = 8.dp), colors = CardDefaults.cardColors(containerColor = KitDaylight.warnSoft)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the message fill the leftover width, so the button sits at the
            // row's end.
            Text(text, Modifier.weight(1f))
            Button(onClick = onClick) { NeedsYouAction(action)(this) }
        }
    }
}
