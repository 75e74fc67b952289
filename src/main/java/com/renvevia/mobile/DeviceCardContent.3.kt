package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.OverrideInfo

import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.DeviceCardContent(
    response: DeviceResponse,
    session: Session,
    scope: CoroutineScope,
    device: Loader<DeviceResponse>,
    zone: ZoneId,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the first preview is shown; an empty list passes null.
        PreviewThumb(response.preview.firstOrNull(), Modifier.width(112.dp).aspectRatio(16f / 10f))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                response.nowPlaying ?: stringResource(R.string.screens_standby),
                style = MaterialTheme.typography.titleMedium,
            )
            // An ad-hoc override replaces the normal source label with the "send on screen" text;
            // any other override, or none, falls back to the formatted source.
            val source = response.override
                ?.takeIf(OverrideInfo::adhoc)
                ?.let { stringResource(R.string.send_on_screen) }
                ?: Format.source(response.source)
            // listOfNotNull drops the expiry when it is absent or fails to parse, so no stray " ·
            // " separator is shown.
            Text(
                listOfNotNull(
                    source,
                    Format.parseInstant(response.override?.expiresAt)?.let {
                        stringResource(R.string.send_until, Format.clockAt(it, zone))
                    },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            response.eventName?.let {
                Text(
                    stringResource(R.string.screens_event, it),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
    response.lastError?.let {
        Text(
            stringResource(R.string.device_last_error, it),
            modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
    // The button shows only for editors and only while an override is active.
    if (session.canEdit && response.hasOverride) {
        // The click lambda is remembered and rebuilt whenever the session, scope, response or
        // loader changes, so it never acts on a stale device.
        OutlinedButton(
            onClick = remember(session, scope, response, device) {
                {
                    // The reload runs only after sendCommand returns, so the card refetches the
                    // cleared state; if sendCommand throws, the reload is skipped.
                    session.run(scope) {
                        session.api.sendCommand(session.token, response.id, "clear_local")
                        device.reload()
                    }
                }
            },
            modifier = Modifier.padding(start = 12.dp, bottom = 12.dp),
        ) {
            DeviceButtonContent(
                leading = Icons.Rounded.RestartAlt,
                label = stringResource(R.string.clear_local),
                contentDescription = stringResource(R.string.clear_local),
            )
        }
    }
}
