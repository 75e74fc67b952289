/*
 * Shows the event at index as a filter chip, selected when its id equals selected; a tap sends
 * that id to onSelect.
 */
package com.renvevia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.renvevia.shared.VenueEvent

@Composable
internal fun LazyItemScope.ScopeBarEventChip(
    index: Int,
    items: List<VenueEvent>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    val item = items[index]
    val selected = selected == item.id
    // Keyed on onSelect and item, so the click lambda is reused until either changes.
    val onClick = remember(onSelect, item) {
        { onSelect(item.id) }
    }
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { EventChipLabel(item) },
    )
}

/** An event's chip label, marked while it is live. */
@Composable
private fun EventChipLabel(item: VenueEvent) {
    // Live events read as the live label, a dot, then the name.
    Text(if (item.liveNow) "${stringResource(R.string.scope_live)} · ${item.name}" else item.name)
}
