/*
 * Draws one tab per EventPart, in enum order, all bound to one shared state. A tab shows as
 * selected when its part equals state.value, and clicking it writes that part back.
 */
package com.renvevia.mobile

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/**
 * One tab per event part. The Guests tab shows the number of guests
 * [waiting] for approval when there are any.
 */
internal class EventPartTabs(
    private val state: MutableState<EventPart>,
    private val waiting: Int,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        EventPart.entries.forEach { p ->
            Tab(
                selected = state.value == p,
                onClick = { state.value = p },
                text = {
                    Text(
                        if (p == EventPart.Guests && waiting > 0) {
                            // For example, waiting = 3 passes 3 into the count label. A count of
                            // zero or less falls through to the part's plain label.
                            stringResource(R.string.event_tab_guests_n, waiting)
                        } else {
                            stringResource(p.label)
                        },
                        maxLines = 1,
                    )
                },
            )
        }
    }
}
