package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.DeviceResponse
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.DeviceCardContent(
    response: DeviceResponse,
    session: Session,
    scope: CoroutineScope,
    msgWindow: String,
    msgFull: String,
    loader: Loader<DeviceResponse>,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            data class Mode(val key: String, val label: Int)

            // Each key also forms a test tag, giving "display-fullscreen" and "display-window".
            listOf(Mode("fullscreen", R.string.display_fullscreen), Mode("window", R.string.display_window)).forEach { (key, label) ->
                // A device without a reported display mode counts as fullscreen.
                val currentDisplay = response.display ?: "fullscreen"
                /**
                 * Selection comes only from response.display, so a tap moves no chip until a newer
                 * response is passed in.
                 */
                val chipSelected = currentDisplay == key
                FilterChip(
                    selected = chipSelected,
                    onClick = {
                        if ((response.display ?: "fullscreen") != key) {
                            // Progress message shown while switching to the picked mode.
                            val pickedMsg = if (key == "window") msgWindow else msgFull
                            // Tapping the chip already in effect sends nothing. Otherwise the key
                            // itself is the value passed to setDisplay.
                            session.run(scope, pickedMsg) {
                                session.api.setDisplay(session.token, response.id, key)
                                // Reload comes after setDisplay in the same block, so the next
                                // response can carry the mode just set.
                                loader.reload()
                            }
                        }
                    },
                    label = { Text(stringResource(label)) },
                    leadingIcon = { ChipIcon(key) },
                    modifier = Modifier.testTag("display-$key"),
                )
            }
        }
        Text(
            text = stringResource(R.string.display_power_cut),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
