/*
 * Labels the device's place button with the change text when a place is set, otherwise with the
 * add-location text.
 */
package com.renvevia.mobile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvevia.shared.DeviceResponse

@Composable
internal fun DevicePlaceButtonLabel(d: DeviceResponse) {
    Text(stringResource(if (d.place != null) R.string.change else R.string.location_add))
}
