package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.renvevia.shared.Playlist
import com.renvevia.shared.ScheduleEntry
import com.renvevia.shared.VenueEvent
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * Dialog that schedules a playlist onto screens: what plays, where, and when.
 */
@Composable
fun ScheduleSheet(
    playlist: Playlist? = null,
    /** Pre-selected targets; trimmed to the event's screens once an event is known. */
    set: Set<String> = emptySet(),
    /** The event the sheet opens on. Seeds the date and times from the event's
     *  window and limits the modes to those that fit it. */
    event: VenueEvent? = null,
    onDismiss: () -> Unit,
    onCreated: () -> Unit = {},
) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val zone = rememberZone()

    val events = rememberLoader { session.api.events(session.token) }
    val devices = rememberLoader { session.api.listDevices(session.token) }
    val groups = rememberLoader { session.api.groups(session.token) }
    val allPlaylists = rememberLoader { session.api.playlists(session.token, "all") }

    // Which event's playlists to pick from (ignored when one was passed in).
    val pickScope = LocalScope.current
    // The passed event wins, then the playlist's event, then the ambient scope.
    var whatScope by remember { mutableStateOf(event?.id ?: playlist?.eventId ?: pickScope.eventId) }
    var chosen by remember { mutableStateOf(playlist) }
    var pickingPlaylist by remember { mutableStateOf(false) }
    // The event being scheduled into: the given one (refreshed from the list),
    // else the chosen playlist's event.
    val currentEvent = event?.let { e -> events.data?.firstOrNull { it.id == e.id } ?: e }
        ?: chosen?.eventId?.let { id -> events.data?.firstOrNull { it.id == id } }
    // Seeded from set only on first composition; later changes to set are not picked up.
    val targetIds = remember { mutableStateListOf<String>().apply { addAll(set) } }
    val groupIds = groups.data.orEmpty().map { it.id }.toSet()

    // Inside an event only Once is offered, plus NowUntil while it is live.
    val modes = currentEvent?.let {
        if (it.liveNow) listOf(When.NowUntil, When.Once) else listOf(When.Once)
    } ?: When.entries

    // Starts on Once when opened on an event and on NowUntil otherwise.
    var chosenMode by remember { mutableStateOf(if (event != null) When.Once else When.NowUntil) }
    // Falls back to Once without overwriting chosenMode, so an earlier pick comes back if the
    // modes widen again. Once is in every list modes can take.
    val mode = if (chosenMode in modes) chosenMode else When.Once
    var until by remember { mutableStateOf("23:00") }
    // Days are stored as the integers 0..6, with 1 to 5 on by default.
    val days = remember { mutableStateListOf(1, 2, 3, 4, 5) }
    var start by remember { mutableStateOf("18:00") }
    var end by remember { mutableStateOf("21:00") }
    // An ISO date string for today in the user's zone, editable as text.
    var date by remember { mutableStateOf(LocalDate.now(zone).toString()) }

    // Seed date and times from the event's window (at most two hours, starting
    // at the next full hour while it is live) and keep only its screens as targets.
    LaunchedEffect(currentEvent?.id) {
        currentEvent?.let { ev ->
            val startsAt = Format.parseInstant(ev.startsAt) ?: return@let
            val endsAt = Format.parseInstant(ev.endsAt) ?: return@let
            val from = if (ev.liveNow) {
                // While the event is live, the window starts at the next full hour in the zone. At
                // 18:40 that is 19:00, and at exactly 18:00 it is also 19:00.
                ZonedDateTime.now(zone).truncatedTo(ChronoUnit.HOURS).plusHours(1).toInstant()
            } else startsAt
            // Two hours at most, cut at the event's end. An event from 20:00 to 21:30 gives
            // 20:00–21:30, and one from 20:00 to 23:00 gives 20:00–22:00.
            val to = minOf(from.plusSeconds(7200L), endsAt)
            date = from.atZone(zone).toLocalDate().toString()
            // When the next full hour is already past the event's end, the date still moves but
            // the clocks keep their earlier values.
            if (to.isAfter(from)) {
                start = Format.clockAt(from, zone)
                end = Format.clockAt(to, zone)
            }
        }
        // Drops targets that are not screens of this event, including pre-selected ones. When
        // currentEvent becomes null, the selection is left as it is.
        currentEvent?.let { ev -> targetIds.retainAll(ev.screens.map { it.deviceId }.toSet()) }
    }

    // The instants a mode would write, or null.
    val window = when (mode) {
        When.NowUntil -> Format.nowUntil(until, zone)
        When.Once -> Format.onceWindow(date, start, end, zone)
        When.Repeat -> null  // repeat carries wall-clock times, not instants
    }
    // Repeat needs valid clocks; otherwise the window must exist and fit inside the event.
    val windowOk = if (mode == When.Repeat) {
        Format.normalizeClock(start) != null && Format.normalizeClock(end) != null
    } else if (window != null) {
        // With no event, any window that parses is accepted.
        currentEvent?.let { Format.inside(window.first, window.second, it.startsAt, it.endsAt) } ?: true
    } else false
    val canSave = chosen != null && targetIds.isNotEmpty() && windowOk
    // Resolved here because stringResource cannot be called from the click handler.
    val msgDone = stringResource(R.string.sheet_done, targetIds.size)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = canSave,
                onClick = {
                    val pl = chosen!!
                    val ids = targetIds.toList()
                    // On the app's scope: the sheet closes at once, which would cancel its own.
                    session.run(session.appScope ?: scope, msgDone) {
                        // One entry per screen or group. Now-until and once carry the window's
                        // instants; repeat carries its days and wall-clock times.
                        ids.forEach { id ->
                            session.api.createSchedule(session.token, ScheduleEntry(
                                name = pl.name,
                                playlistId = pl.id,
                                deviceId = id.takeUnless { it in groupIds },
                                groupId = id.takeIf { it in groupIds },
                                eventId = currentEvent?.id,
                                days = if (mode == When.Repeat) days.toList() else emptyList(),
                                start = if (mode == When.Repeat) Format.normalizeClock(start).orEmpty() else "",
                                end = if (mode == When.Repeat) Format.normalizeClock(end).orEmpty() else "",
                                startsAt = window?.first,
                                endsAt = window?.second,
                            ))
                        }
                        // Reached only after every entry was created.
                        onCreated()
                    }
                    onDismiss()
                },
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.schedules_new)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // ——— What ———
                Text(
                    stringResource(R.string.sheet_what), style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                // Not asked when the sheet was opened on an event.
                if (event == null) {
                    // Archived events are not offered as scopes.
                    val listed = events.data.orEmpty().filterNot(VenueEvent::archived)
                    ScopeBar(listed, whatScope) { ev ->
                        whatScope = ev
                        // A playlist belongs to one event — changing the event
                        // while one stays selected is how `chosen` ends up
                        // pointing at something not in the list beneath it.
                        if (chosen?.eventId != ev && chosen?.eventId != null) chosen = null
                    }
                }
                OutlinedButton(
                    onClick = { pickingPlaylist = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(chosen?.name ?: stringResource(R.string.sheet_pick_playlist)) }
                // The event's own times, for reference.
                currentEvent?.let {
                    Text(
                        stringResource(
                            R.string.sheet_event_note, it.name,
                            Format.eventTime(it.startsAt, zone) + " → " + Format.eventTime(it.endsAt, zone),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }

                // ——— Where ———
                Text(
                    stringResource(R.string.sheet_where), style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 12.dp),
                )
                // When scheduling inside an event, only that event's screens
                // are offered.
                val targets = currentEvent?.let { ev -> ev.screens.map { it.deviceId to it.name } }
                    // Otherwise groups first, then single devices.
                    ?: (groups.data.orEmpty().map { it.id to stringResource(R.string.group_suffix, it.name) }
                        + devices.data.orEmpty().map { it.id to it.name })
                // With no screens, retainAll has emptied targetIds, so saving stays disabled and
                // this says why.
                if (currentEvent != null && targets.isEmpty()) {
                    Text(
                        stringResource(R.string.sheet_no_event_screens, currentEvent.name),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                targets.forEach { (id, name) ->
                    val selected = id in targetIds
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .toggleable(selected, role = Role.Checkbox) {
                                // The toggleable passes in the new checked state.
                                if (it) targetIds.add(id) else targetIds.remove(id)
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null callback leaves the click to the row's toggleable, making the
                        // whole row one target.
                        Checkbox(selected, onCheckedChange = null)
                        Text(name)
                    }
                }

                // ——— When ———
                Text(
                    stringResource(R.string.sheet_when), style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 12.dp),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Highlights the effective mode, so a fallback shows Once as selected.
                    modes.forEach { FilterChip(mode == it, onClick = { chosenMode = it }, label = { Text(stringResource(it.label)) }) }
                }
                when (mode) {
                    When.NowUntil -> TimeField(
                        stringResource(R.string.sheet_until_label), until, { until = it }, Modifier.fillMaxWidth(),
                        isError = Format.normalizeClock(until) == null,
                    )
                    When.Repeat -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                            (0..6).forEach { day ->
                                val on = day in days
                                FilterChip(
                                    on,
                                    onClick = { if (day in days) days.remove(day) else days.add(day) },
                                    label = { Text(Format.days(listOf(day))) },
                                    modifier = Modifier.width(40.dp),
                                )
                            }
                        }
                        Text(Format.days(days.toList()), style = MaterialTheme.typography.bodySmall)
                        ClockRow(start, end, { start = it }, { end = it })
                    }
                    When.Once -> {
                        DateField(
                            stringResource(R.string.events_date_label), date, { date = it }, Modifier.fillMaxWidth(),
                            isError = runCatching { LocalDate.parse(date.trim()) }.isFailure,
                        )
                        ClockRow(start, end, { start = it }, { end = it })
                    }
                }
                // The resulting window in local time.
                window?.let { (from, to) ->
                    Text(
                        Format.eventTime(from, zone) + " → " + Format.eventTime(to, zone),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Repeat has no window, so this message only appears for the instant-based modes.
                if (currentEvent != null && window != null && !windowOk) {
                    Text(
                        stringResource(R.string.sheet_outside_event),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )

    if (pickingPlaylist) {
        // With an event passed in, the list comes from pickable, and the label marks playlists
        // tied to an event.
        val candidates = if (event != null) {
            pickable(allPlaylists.data.orEmpty(), event.id) { it.eventId }
        } else {
            // With no event passed in, only playlists whose eventId equals whatScope are listed,
            // and a null scope lists those with no event.
            allPlaylists.data.orEmpty().filter { it.eventId == whatScope }
        }
        // Read outside the label lambda for the same reason.
        val thisEvent = stringResource(R.string.picker_this_event)
        PickerDialog(
            stringResource(R.string.sheet_pick_playlist), candidates,
            { pl -> pl.name + if (event != null && pl.eventId != null) " · $thisEvent" else "" },
            stringResource(R.string.playlists_empty),
            { chosen = it },
        ) { pickingPlaylist = false }
    }
}

@Composable
private fun ClockRow(
    start: String, end: String,
    onStart: (String) -> Unit, onEnd: (String) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        TimeField(stringResource(R.string.start), start, onStart, Modifier.weight(1f), isError = Format.normalizeClock(start) == null)
        TimeField(stringResource(R.string.end), end, onEnd, Modifier.weight(1f), isError = Format.normalizeClock(end) == null)
    }
}
