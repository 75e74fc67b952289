/*
 * Renders a card listing device commands, one row each: a button that sends that command for the
 * given device, and a short explanation beside it. The list of commands is fixed and its order
 * sets the row order. Each press passes the send call to session.run, along with the caller's
 * scope and the msgSent text.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvevia.shared.DeviceResponse

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DeviceCommandsCard(
    session: Session,
    scope: CoroutineScope,
    d: DeviceResponse,
    msgSent: String,
) {
    Card {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Command key, button label and explanation shown beside the button.
            val commands = listOf(
                Triple("identify", R.string.cmd_identify, R.string.cmd_identify_why),
                Triple("refresh", R.string.cmd_refresh, R.string.cmd_refresh_why),
                Triple("clear_cache", R.string.cmd_clear_cache, R.string.cmd_clear_cache_why),
                Triple("restart", R.string.cmd_restart, R.string.cmd_restart_why),
            )
            // Each Triple is destructured into the key sent to the API, the button label and the
            // explanation. Adding a command only takes one more Triple with both string resources.
            for ((command, label, why) in commands) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The button width is fixed at 140dp so that every row's explanation starts at
                    // the same horizontal position.
                    OutlinedButton(
                        onClick = {
                            session.run(scope, msgSent) {
                                // The command key is sent as-is, using the token and d.id of the
                                // device this card was composed with.
                                session.api.sendCommand(session.token, d.id, command)
                            }
                        },
                        modifier = Modifier.width(140.dp),
                    ) { Text(stringResource(label)) }
                    // The explanation has weight 1f, so it fills the rest of the row after the
                    // button and spacing.
                    Text(
                        stringResource(why),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
