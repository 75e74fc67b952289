/*
 * Renders the event's screen picker. Each device row looks up its matching entry in the event's
 * screens and works out whether it is checked and whether it has its own time window. A tap on a
 * row goes to setScreenAssigned, run through session.run on the given scope. Rows can only be
 * toggled when session.canManage is true. The rows read only the event captured at construction;
 * the loader is just passed on to setScreenAssigned.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.VenueEvent
import kotlinx.coroutines.CoroutineScope
import java.time.ZoneId

/**
 * One checkbox per venue device, checked when the device is one of
 * `VenueEvent.screens`. A device whose own time window differs from the
 * event's shows that window below its name.
 */
internal class EventScreenList(
    private val event: VenueEvent,
    private val session: Session,
    private val scope: CoroutineScope,
    private val loader: Loader<VenueEvent>,
    private val zone: ZoneId,
) {

    @Composable
    operator fun invoke(all: List<DeviceResponse>) {
        // An empty list shows the hint, and the loop below then draws no rows, so no else branch
        // is needed.
        if (all.isEmpty()) {
            EmptyHint(stringResource(R.string.screens_empty, stringResource(R.string.player_name)))
        }
        for (device in all) {
            // The match is by device id; if several entries share an id, only the first one
            // counts.
            val shared = event.screens.firstOrNull { it.deviceId == device.id }
            val checked = shared != null
            // A window is custom only when the entry has its own start and either bound differs
            // from the event's. For example, the same start with an end one hour later is custom,
            // while a null start never is.
            val custom = shared?.startsAt != null && (
                shared.startsAt != event.startsAt || shared.endsAt != event.endsAt
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = checked,
                        enabled = session.canManage,
                        role = Role.Checkbox,
                        onValueChange = { nowChecked ->
                            session.run(scope) {
                                // The toggle passes the requested new state, which is the opposite
                                // of the current checked value.
                                setScreenAssigned(nowChecked, session, event, device, loader)
                            }
                        },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange null and the Row's toggleable carry the
                // tap, so the name and the box move as one target.
                Checkbox(checked = checked, onCheckedChange = null, enabled = session.canManage)
                // The weight of 1f takes up the width between the checkbox and the status icon,
                // which pushes the icon to the row's end.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(device.name)
                    // When custom is true, shared and its startsAt are known to be non-null, which
                    // the !! calls below rely on.
                    if (custom) {
                        Text(
                            stringResource(R.string.event_screen_shared, Format.clockRange(shared!!.startsAt!!, shared.endsAt!!, zone)),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                TvStatusIcon(device.status)
            }
        }
    }
}
