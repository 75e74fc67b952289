/*
 * Draws one tappable list row per device, and tapping the row pushes that device's route. The row
 * shows a status icon, the name, and a line with what is playing and where the screen is.
 */
package com.renvevia.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.renvevia.shared.DeviceResponse

// One row per screen. Tapping opens the device.
@Composable
internal fun LazyItemScope.ItemContent(
    index: Int,
    items: List<DeviceResponse>,
    push: (Route) -> Unit,
) {
    // The index must be valid for items, or this throws.
    val response = items[index]
    // The click lambda is kept across recompositions until push or response changes.
    val onClick =
        androidx.compose.runtime.remember(push, response) {
            {
                push((Route.Device(response.id)))
                Unit
            }
        }
    // Tapping the row calls onClick, which pushes Route.Device with the response id.
    DeviceRow(response, onClick)
}

/** A screen in the list: its status, name, what it plays and where it is. */
@Composable
internal fun DeviceRow(d: DeviceResponse, onClick: () -> Unit) {
    // For example, with nowPlaying null and an empty screenWhere, the supporting line shows only
    // the standby text, with no separator.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = { TvStatusIcon(d.status) },
        headlineContent = { Text(d.name) },
        supportingContent = {
            Text(listOfNotNull(d.nowPlaying ?: stringResource(R.string.screens_standby), Format.screenWhere(d).ifEmpty { null }).joinToString(" · "))
        },
        trailingContent = { Icon(UIcons.chevronRight, null) },
    )
}
