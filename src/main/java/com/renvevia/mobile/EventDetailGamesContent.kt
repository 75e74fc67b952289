/*
 * Lists the games belonging to one event. Each row shows the game kind's emoji with the question,
 * a short result summary chosen by kind, and a button that shares the game's join URL.
 */
package com.renvevia.mobile

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvevia.shared.GameSession
import com.renvevia.shared.VenueEvent

@Composable
internal fun EventDetailGamesContent(event: VenueEvent, context: Context, all: List<GameSession>) {
    // Only sessions whose eventId matches this event are kept from the full list.
    val games = all.filter { it.eventId == event.id }
    if (games.isEmpty()) EmptyHint(stringResource(R.string.event_games_empty))
    games.forEach { g ->
        val r = g.results
        Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // Limited to one ellipsized line so a long question cannot push the summary and share
            // button off the row.
            Text("${GameKind.of(r.kind).emoji}  ${r.question}", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Pose shows matched/people from the last round, e.g. "3/5", or a dash when there are
            // no rounds. Requests sums each pair's second value, e.g. 2 and 3 give "5". Mirror
            // shows a dash, and any other kind shows total.
            val summary = when (r.kind) {
                "pose" -> r.rounds.lastOrNull()?.let { "${it.matched}/${it.people}" } ?: "—"
                "requests" -> "${r.requests.sumOf { it.second }}"
                "mirror" -> "—"
                else -> "${r.total}"
            }
            Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick = { share(context, g.joinUrl) }, content = ComposableSingletonsEventsTab.shareGameLabel)
        }
    }
}
