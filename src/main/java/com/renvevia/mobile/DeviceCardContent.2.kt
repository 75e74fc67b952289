package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvevia.shared.DeviceResponse

/**
 * Shows a device's place and approximate location, plus edit and clear controls only for sessions
 * that can manage.
 */
@Composable
private fun ColumnScope.DeviceCardContent(
    response: DeviceResponse,
    session: Session,
    scope: kotlinx.coroutines.CoroutineScope,
    device: Loader<DeviceResponse>,
    dialog: MutableState<String?>,
) {
    Column(
        Modifier
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Without a place, the fallback text shows in default weight.
        Text(
            text = response.place ?: stringResource(R.string.location_no_place),
            fontWeight = if (response.place != null) FontWeight.SemiBold else null,
        )
        // Until an approximate location exists, the pending text shows instead.
        val approx = response.approxLocation?.let {
            stringResource(R.string.location_approx, Format.approxPlace(it))
        }
        Text(
            text = approx ?: stringResource(R.string.location_approx_pending),
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val mapLink = Format.mapLink(response.approxLocation)
        // No map button when no link can be built.
        if (mapLink != null) {
            val uriHandler = LocalUriHandler.current
            TextButton(
                onClick = { runCatching { uriHandler.openUri(mapLink) } },
            ) { Text(stringResource(R.string.location_map)) }
        }
        if (session.canManage) {
            Row(
                Modifier
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Sets the shared dialog state; its holder decides what "place" opens.
                OutlinedButton(onClick = { dialog.value = "place" }) {
                    Text(PlaceLabel(response))
                }
                // Clear appears only when there is a place to clear.
                if (response.place != null) {
                    TextButton(
                        onClick = {
                            session.run(scope) { reloadAfterRun(session, response, device) }
                        },
                    ) { Text(stringResource(R.string.location_clear)) }
                }
            }
        }
    }
}
