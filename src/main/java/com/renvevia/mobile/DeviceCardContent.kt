/*
 * Renders three sections of a device card in a Compose column: a display-mode chooser, the
 * device's place and approximate location, and what is playing now, along with any error and
 * override state. Each section reads one DeviceResponse and draws text, chips or buttons from its
 * fields. Actions run through session.run on the given coroutine scope. The display switch and the
 * clear-local command then call reload on the passed loader, so the card shows fresh server data
 * rather than a locally patched copy. Session flags gate the controls: canManage for place edits,
 * and canEdit together with hasOverride for clearing an override.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.PictureInPicture
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.OverrideInfo
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/**
 * Offers one chip per display mode, with a note about power cuts below them; msgWindow and msgFull
 * are the progress texts given to session.run for the matching switch.
 */
@Composable
internal fun ColumnScope.DisplayModeCard(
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
            // Mode pairs the value sent to the server with the string resource id of its chip
            // label.
            data class Mode(val key: String, val label: Int)

            // List order sets chip order: fullscreen first, then window; the destructuring uses
            // Mode's generated component functions.
            listOf(Mode("fullscreen", R.string.display_fullscreen), Mode("window", R.string.display_window)).forEach { (key, label) ->
                // A device without a reported display mode counts as fullscreen.
                val currentDisplay = response.display ?: "fullscreen"
                /**
                 * Example: if response.display is null, currentDisplay is "fullscreen", so the
                 * fullscreen chip is selected and window is not; any value other than the two keys
                 * selects neither chip.
                 */
                val chipSelected = currentDisplay == key
                FilterChip(
                    selected = chipSelected,
                    onClick = {
                        if ((response.display ?: "fullscreen") != key) {
                            // Progress message shown while switching to the picked mode.
                            val pickedMsg = if (key == "window") msgWindow else msgFull
                            // Tapping the chip already in effect sends nothing. Otherwise the key
                            // itself is the display value passed to updateDevice.
                            session.run(scope, pickedMsg) {
                                session.api.updateDevice(session.token, response.id, display = key)
                                // Reload comes after updateDevice in the same block, so the next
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
        // Shown under the chips whatever the current mode is.
        Text(
            text = stringResource(R.string.display_power_cut),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Shows the stored place name, the approximate location and a map link. Managers also get a button
 * that calls onSetPlace and, when a place is set, a second button whose action calls
 * updateDeviceAndReload.
 */
@Composable
internal fun ColumnScope.DeviceLocation(
    response: DeviceResponse,
    session: Session,
    scope: kotlinx.coroutines.CoroutineScope,
    device: Loader<DeviceResponse>,
    onSetPlace: () -> Unit,
) {
    Column(
        Modifier
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Bold only when a real place is shown; passing null keeps the default weight for the
        // fallback text.
        Text(
            text = response.place ?: stringResource(R.string.location_no_place),
            fontWeight = if (response.place != null) FontWeight.SemiBold else null,
        )
        // approx is null when the response has no approximate location, which switches the next
        // Text to the pending string.
        val approx = response.approxLocation?.let {
            stringResource(R.string.location_approx, Format.approxPlace(it))
        }
        Text(
            text = approx ?: stringResource(R.string.location_approx_pending),
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The nullable location goes straight to Format.mapLink; a null result hides the map
        // button.
        val mapLink = Format.mapLink(response.approxLocation)
        if (mapLink != null) {
            val uriHandler = LocalUriHandler.current
            // runCatching catches any exception from openUri, so a link that cannot be opened
            // leaves the click doing nothing instead of crashing.
            TextButton(
                onClick = { runCatching { uriHandler.openUri(mapLink) } },
            ) { Text(stringResource(R.string.location_map)) }
        }
        // Place controls appear only when canManage is set; other users see read-only text.
        if (session.canManage) {
            Row(
                Modifier
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The caller decides what setting a place opens.
                OutlinedButton(onClick = onSetPlace) {
                    DevicePlaceButtonLabel(response)
                }
                if (response.place != null) {
                    // This session.run call passes no progress message, unlike the display switch.
                    TextButton(
                        onClick = {
                            session.run(scope) { updateDeviceAndReload(session, response, device) }
                        },
                    ) { Text(stringResource(R.string.location_clear)) }
                }
            }
        }
    }
}

/**
 * Shows a preview thumbnail, the current title or standby text, its source and end time, and the
 * event name. Below that come the last error and, for editors while an override is active, a
 * button that sends clear_local.
 */
@Composable
internal fun ColumnScope.DeviceNowPlaying(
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
        // Only the first preview entry is used; an empty list passes null. A width of 112dp at
        // 16:10 gives a thumbnail 70dp tall.
        PreviewThumb(response.preview.firstOrNull(), Modifier.width(112.dp).aspectRatio(16f / 10f))
        // weight(1f) lets the text column take the rest of the row after the fixed-width
        // thumbnail.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                response.nowPlaying ?: stringResource(R.string.screens_standby),
                style = MaterialTheme.typography.titleMedium,
            )
            // Example: an override with adhoc true gives the send_on_screen text. With adhoc false
            // or no override, the text falls back to Format.source(response.source).
            val source = response.override
                ?.takeIf(OverrideInfo::adhoc)
                ?.let { stringResource(R.string.send_on_screen) }
                ?: Format.source(response.source)
            // listOfNotNull drops missing parts. A source alone prints with no separator, and a
            // source with a parseable expiry reads "source · until time".
            Text(
                listOfNotNull(
                    source,
                    Format.parseInstant(response.override?.expiresAt)?.let {
                        // The clock time is formatted in the passed zone, so one instant can read
                        // differently per zone.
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
    // Drawn outside the Row, beneath the thumbnail and text, with side padding only.
    response.lastError?.let {
        Text(
            stringResource(R.string.device_last_error, it),
            modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
    // Both conditions must hold, so editors without an override, and non-editors with one, see no
    // button.
    if (session.canEdit && response.hasOverride) {
        // remember is keyed on all four captured values, so the lambda is rebuilt whenever any of
        // them changes and a click never uses a stale response or loader.
        OutlinedButton(
            onClick = remember(session, scope, response, device) {
                {
                    session.run(scope) {
                        session.api.sendCommand(session.token, response.id, "clear_local")
                        // Runs after sendCommand in the same block, so the refreshed response can
                        // drop the cleared override.
                        device.reload()
                    }
                }
            },
            modifier = Modifier.padding(start = 12.dp, bottom = 12.dp),
        ) {
            // The same string serves as the visible label and the icon's content description.
            DeviceButtonContent(
                leading = Icons.Rounded.RestartAlt,
                label = stringResource(R.string.clear_local),
                contentDescription = stringResource(R.string.clear_local),
            )
        }
    }
}

/** The icon on a display-mode chip: full screen, or a window. */
@Composable
private fun ChipIcon(key: String) {
    // Any key other than "window" gets the fullscreen icon; the content description is null
    // because the chip label already names the mode.
    Icon(if (key == "window") Icons.Rounded.PictureInPicture else Icons.Rounded.Fullscreen, null, Modifier.size(18.dp))
}

/** A button's icon and label, in a row. */
@Composable
private fun DeviceButtonContent(leading: ImageVector, label: String, contentDescription: String) {
    // Both items are emitted into the caller's content scope; inside OutlinedButton that scope is
    // a RowScope, which lays them side by side.
    Icon(leading, contentDescription, Modifier.size(18.dp))
    Text(label, Modifier.padding(start = 8.dp))
}
