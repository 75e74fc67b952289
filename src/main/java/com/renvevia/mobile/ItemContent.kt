package com.renvevia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.renvevia.shared.DeviceResponse

// One row per screen. Tapping opens the device.
@Composable
private fun LazyItemScope.ItemContent(
    index: Int,
    items: List<DeviceResponse>,
    push: (Route) -> Unit,
) {
    val response = items[index]
    // Remembered per push and response, so a row keeps its handler until either changes.
    val onClick =
        androidx.compose.runtime.remember(push, response) {
            {
                push((Route.Device(response.id)))
                Unit
            }
        }
    DeviceRow(response, onClick)
}
