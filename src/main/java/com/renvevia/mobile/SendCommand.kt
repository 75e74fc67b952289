package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvevia.shared.DeviceResponse

/**
 * Sends cmd as given. Unlike a display change, nothing is reloaded afterwards.
 */
suspend fun sendCommand(session: Session, response: DeviceResponse, cmd: String) {
    session.api.sendCommand(session.token, response.id, cmd)
}

// Content of a command button: its string resource as plain text.
@Composable
fun RowScope.CommandButtonLabel(label: Int) {
    Text(stringResource(label))
}
