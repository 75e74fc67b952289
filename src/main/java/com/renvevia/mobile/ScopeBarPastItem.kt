package com.renvevia.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.renvevia.shared.VenueEvent

/**
 * "Past" chip of the scope bar. Tapping it opens a dropdown of past
 * events; picking one selects it and closes the menu.
 */
@Composable
internal fun ScopeBarPastItem(
    selectedPast: VenueEvent?,
    pastOpen: MutableState<Boolean>,
    past: List<VenueEvent>,
    onSelect: (String) -> Unit,
) {
    // The Box anchors the dropdown to the chip. Tapping the chip only opens the menu and never
    // closes it.
    Box {
        FilterChip(
            selected = selectedPast != null,
            onClick = { pastOpen.value = true },
            label = { PastChipLabel(selectedPast) },
        )
        // Open state belongs to the caller's pastOpen, so both dismissal and a pick write false
        // back to it.
        DropdownMenu(
            expanded = pastOpen.value,
            onDismissRequest = { pastOpen.value = false },
        ) {
            past.forEach { ev ->
                DropdownMenuItem(
                    text = { PastEventText(ev) },
                    onClick = {
                        onSelect(ev.id)
                        pastOpen.value = false
                    },
                )
            }
        }
    }
}

/** "Past", or the past event picked. */
@Composable
private fun PastChipLabel(selected: VenueEvent?) {
    Text(selected?.let { stringResource(R.string.scope_past_selected, it.name) } ?: stringResource(R.string.scope_past))
}

/** A past event in the menu, with its day. */
@Composable
private fun PastEventText(event: VenueEvent) {
    Text("${event.name} · ${Format.eventTime(event.startsAt, rememberZone())}")
}
