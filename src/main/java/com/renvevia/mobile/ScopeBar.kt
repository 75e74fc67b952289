package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.Scope
import com.renvevia.shared.VenueEvent

/** The scope a list is asked for: one event's, or the everyday one. */
fun scopeParam(eventId: String?): String = eventId ?: Scope.EVERYDAY

/**
 * Picks where things belong: everyday (null) or one of [venues]. Current and coming events get a
 * chip each; ended ones sit behind a "Past" chip.
 */
@Composable
fun ScopeBar(venues: List<VenueEvent>, eventId: String?, onEventId: (String?) -> Unit) {
    val now = java.time.Instant.now()
    val (past, current) = venues.partition { Format.parseInstant(it.endsAt)?.isBefore(now) == true }
    val pastOpen = remember { mutableStateOf(false) }
    val key = scopeBarKeyLookup({ (it as VenueEvent).id }, current)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            FilterChip(
                selected = eventId == null,
                onClick = { onEventId(null) },
                label = { Text(stringResource(R.string.scope_everyday)) },
            )
        }
        items(
            current.size,
            { key(it)!! },
            scopeBarContentTypeLookup(scopeBarNoContentType, current),
        ) { index -> ScopeBarEventChip(index, current, eventId.orEmpty(), onEventId) }
        if (past.isNotEmpty()) item { ScopeBarPastItem(past.firstOrNull { it.id == eventId }, pastOpen, past, onEventId) }
    }
}
