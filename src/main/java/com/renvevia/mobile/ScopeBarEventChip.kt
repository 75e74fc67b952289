package com.renvevia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.renvevia.shared.VenueEvent

@Composable
internal fun LazyItemScope.ScopeBarEventChip(
    index: Int,
    items: List<VenueEvent>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    val item = items[index]
    // Shadows the selected id with whether this chip's item matches it.
    val selected = selected == item.id
    // Keyed on onSelect and item, so the click lambda is rebuilt only when either one changes.
    val onClick = remember(onSelect, item) {
        { onSelect(item.id) }
    }
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { EventChipLabel(item) },
    )
}
