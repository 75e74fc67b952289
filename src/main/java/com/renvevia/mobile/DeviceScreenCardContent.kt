/*
 * Builds the body of a card that shows which local override a screen is showing, when it ends and
 * who set it. Users who can manage the device also get a button that asks the device to clear the
 * override and then reloads the device data. The click handler is remembered so it is rebuilt only
 * when one of its inputs changes.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.LocalOverrideInfo

import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope

// Card for a local override on screen: what is shown, until when and by whom.
// Only users who can manage the device get the action button.
@Composable
internal fun ColumnScope.DeviceScreenCardContent(
    info: LocalOverrideInfo,
    session: Session,
    scope: CoroutineScope,
    msgSent: String,
    response: DeviceResponse,
    loader: Loader<DeviceResponse>,
    zone: ZoneId,
) {
    // The 14dp padding wraps all rows, so the button lines up with the text above it.
    Column(Modifier.padding(14.dp)) {
        Text(
            stringResource(R.string.local_shown, info.title),
            fontWeight = FontWeight.SemiBold,
        )
        // If expiresAt cannot be parsed, parseInstant gives null and the line shows "?" instead of
        // a time. Otherwise the time is formatted in the given zone.
        val until = Format.parseInstant(info.expiresAt)?.let { Format.clockAt(it, zone) } ?: "?"
        Text(
            stringResource(R.string.local_shown_by, until, info.by),
            style = MaterialTheme.typography.bodySmall,
        )
        // Without manage rights the card shows only the two text lines.
        if (session.canManage) {
            // The handler is remembered with session, scope, msgSent, response and loader as keys,
            // so a new one is built only when one of these changes.
            OutlinedButton(
                onClick = remember(session, scope, msgSent, response, loader) {
                    {
                        // The screen is told to drop its local override, then the device reloads.
                        session.run(scope, msgSent) {
                            session.api.sendCommand(session.token, response.id, "clear_local")
                            // This runs only after sendCommand returns. If sendCommand throws, no
                            // reload happens.
                            loader.reload()
                        }
                        // The explicit Unit makes the lambda return Unit whatever session.run
                        // returns.
                        Unit
                    }
                },
                modifier = Modifier.padding(top = 6.dp),
            ) { Text(stringResource(R.string.back_to_schedule)) }
        }
    }
}
