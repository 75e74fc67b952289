/*
 * Renders an event's run of show: each schedule entry becomes one row with its time range, its
 * loop name, the screen or group it targets, a NOW chip and, for editors, a delete button. The
 * delete button only writes the entry into the shared `timeOff` state; it makes no API call
 * itself. The two action builders return suspend lambdas that set a media item's status and then
 * reload the affected loaders in sequence.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvevia.shared.MediaAsset
import com.renvevia.shared.ScheduleEntry
import com.renvevia.shared.VenueEvent

import java.time.ZoneId

/**
 * Run of show as compact rows (time + name, device, NOW chip + delete).
 */
@Composable
internal fun EventDetailSegments(segs: List<ScheduleEntry>, event: VenueEvent, session: Session, zone: ZoneId, playlistNames: Loader<Map<String, String>>, timeOff: MutableState<ScheduleEntry?>) {
    // With an empty list only the hint is drawn, because the loop below has nothing to iterate.
    if (segs.isEmpty()) EmptyHint(stringResource(R.string.event_run_of_show_empty))
    // This lookup from device id to screen name is built once per composition. If two screens
    // share a device id, `associate` keeps the last one.
    val scrNames = event.screens.associate { it.deviceId to it.name }
    segs.forEach { seg ->
        Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // `weight(1f)` lets the text column take the remaining width, so the chip and button
            // sit at the row's end.
            Column(Modifier.weight(1f)) {
                val range = Format.clockRange(seg.startsAt.orEmpty(), seg.endsAt.orEmpty(), zone)
                // Prefer the playlist's name; fall back to the entry's own name.
                val loop = playlistNames.data?.get(seg.playlistId) ?: seg.name
                // While `playlistNames.data` is still null, every row shows the entry's own name.
                Text("$range · $loop", fontWeight = FontWeight.SemiBold)
                // The label falls back from the screen name to the raw device id, then the group
                // id, then blank. For example, an entry with only a group id shows that group id.
                Text(scrNames[seg.deviceId] ?: seg.deviceId ?: seg.groupId ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (seg.activeNow) Chip(stringResource(R.string.schedules_now))
            if (session.canEdit) {
                // Tapping only stores this entry in `timeOff`. The caller decides what happens
                // next.
                KitIconButton(icon = UIcons.calendarRemove,
                    description = stringResource(R.string.schedule_delete_cd), tone = KitTone.Danger, onClick = {
                    timeOff.value = seg
                })
            }
        }
    }
}

/** Approves a pending media item, then refreshes the pending list, the photos and the event. */
internal fun makeApproveAction(
    session: Session,
    media: MediaAsset,
    pending: Loader<List<MediaAsset>>,
    photos: Loader<List<MediaAsset>>,
    event: Loader<VenueEvent>,
): suspend () -> Unit = {
    session.api.setMediaStatus(session.token, media.id, "approved")
    pending.reload()
    photos.reload()
    event.reload()
}

/** Rejects a pending media item, then refreshes the pending list and the event. */
internal fun makeRejectAction(
    session: Session,
    media: MediaAsset,
    pending: Loader<List<MediaAsset>>,
    event: Loader<VenueEvent>,
): suspend () -> Unit = {
    session.api.setMediaStatus(session.token, media.id, "rejected")
    pending.reload()
    event.reload()
}
