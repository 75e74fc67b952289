/*
 * Renders a card row with a title, a description and a switch for the device's guest casting. The
 * switch shows response.guestCast, and toggling it hands session.run either castOn or castOff,
 * picked by the new value, with a block that calls setGuestCast and stores the returned
 * DeviceResponse in device.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvevia.shared.DeviceResponse

import kotlinx.coroutines.CoroutineScope

// Card content with a switch that turns guest casting on or off for the device.
@Composable
fun ColumnScope.GuestCastCard(
    response: DeviceResponse,
    session: Session,
    scope: CoroutineScope,
    castOn: String,
    castOff: String,
    device: Loader<DeviceResponse>,
) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text column the width the switch leaves over, keeping the switch at
        // the row's end.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.guest_cast_title), fontWeight = FontWeight.SemiBold)
            Text(
                stringResource(R.string.guest_cast_desc),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // checked comes only from response, so the switch keeps its old position until a new
        // response arrives.
        Switch(checked = response.guestCast, onCheckedChange = { v ->
            session.run(scope, if (v) castOn else castOff) {
                val u: DeviceResponse = session.api.setGuestCast(session.token, response.id, v)
                // The server's reply is stored directly, with no reload.
                device.set(u)
            }
        })
    }
}
