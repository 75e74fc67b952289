/*
 * Builds the schedule tab: a screen picker and a day picker drive a timeline fetch drawn by
 * Agenda, followed by the standalone schedule entries and the screen groups. ScheduleTab owns a
 * tick counter. ScheduleEntries receives it and uses it as a key for its schedule and group
 * loaders. Deleting an entry, deleting a group and creating an entry each increment tick, so the
 * timeline and that list are fetched again. GroupsSection's loaders are not keyed on tick; it
 * calls groups.reload() itself after creating or deleting a group.
 */
package com.renvevia.mobile

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.ScheduleEntry
import com.renvevia.shared.ScreenGroup
import com.renvevia.shared.Timeline
import java.time.LocalDate
import java.time.ZoneId

/**
 * Day timeline, schedule entries and screen groups.
 * @param embedded true when hosted inside another screen; drops the
 *   horizontal padding and the title.
 */
@Composable
fun ScheduleTab(embedded: Boolean = false) {
    val session = LocalSession.current
    val zone = rememberZone()
    val devices = rememberLoader { session.api.listDevices(session.token) }
    // A null value means the user has not picked a screen. The pick is saved with
    // rememberSaveable, so it survives configuration changes.
    var deviceId by rememberSaveable { mutableStateOf<String?>(null) }
    val today = LocalDate.now(zone)
    // Keying on today resets the saved date to the new day when the local date in zone changes
    // between recompositions. The value is stored as LocalDate.toString(), e.g. "2024-03-05".
    var date by rememberSaveable(today) { mutableStateOf(today.toString()) }
    var showAdd by remember { mutableStateOf(false) }
    // Only ever incremented. Its value matters only as a loader key, never as a count.
    var tick by remember { mutableStateOf(0) }

    // Uses the explicit pick, else the first listed device. For example, with devices [a, b] and
    // no pick, "a" is used and its chip shows as selected. The result is null while devices load
    // or when the list is empty.
    val chosen = deviceId ?: devices.data?.firstOrNull()?.id
    // tick is part of the key only so that edits made elsewhere on this tab can force a refetch,
    // of the timeline and of the entries below.
    // With no device, the loader yields null and nothing is drawn.
    val timeline = rememberLoader(chosen, date, tick) {
        chosen?.let { session.api.timeline(session.token, it, date) }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (embedded) 0.dp else 16.dp),
        ) {
            if (!embedded) {
                Text(
                    stringResource(R.string.tab_schedule),
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            }
            // The screen chips, day chips and timeline are drawn only once devices have loaded. An
            // empty list shows the hint and returns early, so no day chips or timeline appear.
            Loaded(loader = devices) { list ->
                if (list.isEmpty()) {
                    EmptyHint(stringResource(R.string.schedule_pick_screen))
                    return@Loaded
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(list, key = { item -> item.id }) { item ->
                        FilterChip(
                            selected = chosen == item.id,
                            onClick = { deviceId = item.id },
                            label = { Text(item.name) },
                        )
                    }
                }
                LazyRow(
                    contentPadding = PaddingValues(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each choice is destructured as (value, label). A chip shows as selected only
                    // when its value equals the stored date string exactly.
                    items(Format.dayChoices(today)) { (value, label) ->
                        FilterChip(
                            selected = date == value,
                            onClick = { date = value },
                            label = { Text(label) },
                        )
                    }
                }
                // The result is nullable because the timeline loader yields null when there is no
                // chosen screen.
                Loaded(loader = timeline) { result ->
                    result?.let { Agenda(it, zone) }
                }
            }

            HorizontalDivider(Modifier.padding(top = 16.dp))
            // The same tick that keys the timeline is passed down, so a delete here refreshes both
            // the entry list and the timeline.
            ScheduleEntries(tick, onChanged = { tick++ })

            HorizontalDivider(Modifier.padding(top = 16.dp))
            // GroupsSection gets the callback but not tick, so only the timeline and the entry
            // list react to its changes.
            GroupsSection(onChanged = { tick++ })

            // Leaves room at the bottom so the last rows can scroll clear of the floating button.
            Spacer(Modifier.height(88.dp))
        }
        if (session.canEdit) {
            ExtendedFloatingActionButton(
                onClick = { showAdd = true },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
            ) {
                Icon(UIcons.add, contentDescription = null)
                Text(stringResource(R.string.schedules_new))
            }
        }
    }
    if (showAdd) {
        // Passes the chosen screen as a one-element set, or an empty set when none is chosen.
        // Creating an entry increments tick.
        ScheduleSheet(
            set = setOfNotNull(chosen),
            onDismiss = { showAdd = false },
            onCreated = { tick++ },
        )
    }
}

/**
 * Draws one row per timeline segment: a colour bar for its source, the clock range in zone, the
 * segment name (or the standby label when the name is null) and the source label.
 */
@Composable
fun Agenda(t: Timeline, zone: ZoneId) {
    val segments = t.segments
    // The hint appears when every segment's source is "none", and also when there are no segments.
    // The rows are still drawn after it, so two "none" segments give the hint plus two standby
    // rows.
    if (segments.none { it.source != "none" }) {
        EmptyHint(stringResource(R.string.schedule_agenda_empty))
    }
    segments.forEach { segment ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .width(4.dp)
                    .height(36.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(sourceColor(segment.source)),
            )
            Text(
                Format.clockRange(segment.start, segment.end, zone),
                modifier = Modifier.padding(start = 10.dp).width(92.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    segment.name ?: stringResource(R.string.screens_standby),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    Format.source(segment.source),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Both fallback kinds share one colour. "none" and any unrecognised source string both get
 * KitAgenda.none.
 */
private fun sourceColor(source: String): Color = when (source) {
    "schedule" -> KitAgenda.schedule
    "event" -> KitAgenda.event
    "account_fallback", "device_fallback" -> KitAgenda.fallback
    else -> KitAgenda.none
}

/**
 * Lists schedule entries that have no eventId, each with its playlist, target, time label and an
 * optional delete button. The schedules and groups loaders are keyed on tick. Playlists and
 * devices are loaded once, and they are used only to turn ids into names.
 */
@Composable
private fun ScheduleEntries(tick: Int, onChanged: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val zone = rememberZone()
    val schedules = rememberLoader(tick) { session.api.schedules(session.token) }
    val playlists = rememberLoader { session.api.playlists(session.token, "all") }
    val devices = rememberLoader { session.api.listDevices(session.token) }
    val groups = rememberLoader(tick) { session.api.groups(session.token) }
    var deleting by remember { mutableStateOf<ScheduleEntry?>(null) }

    SectionTitle(stringResource(R.string.schedule_entries))
    Loaded(loader = schedules) { all ->
        val list = all.filter { it.eventId == null && !session.isRemoved("schedule:${it.id}") }
        if (list.isEmpty()) EmptyHint(stringResource(R.string.schedules_empty))
        // Passing a literal "%s" as the argument keeps a placeholder in the result, which is then
        // filled once per group. For example, a resource "%s (group)" gives "%s (group)", and the
        // group "Lobby" becomes "Lobby (group)".
        val suffix = stringResource(R.string.group_suffix, "%s")
        val names = (playlists.data ?: emptyList()).associate { it.id to it.name }
        // Device names and suffixed group names share one map. With +, a group id equal to a
        // device id would replace that device's entry.
        val targets = (devices.data ?: emptyList()).associate { it.id to it.name } +
            (groups.data ?: emptyList()).associate { it.id to suffix.format(it.name) }
        list.forEach { entry ->
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(entry.name, fontWeight = FontWeight.SemiBold)
                        if (entry.activeNow) Chip(stringResource(R.string.schedules_now))
                    }
                    // The target is looked up by deviceId, else by groupId. Ids missing from a
                    // map, including any still loading, show as "?".
                    Text(
                        "${names[entry.playlistId] ?: "?"} → ${targets[entry.deviceId ?: entry.groupId] ?: "?"}\n${whenLabel(entry, zone)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Strings for the click handler come from this context because stringResource can
                // only be called during composition, not inside onClick.
                val ctx = LocalContext.current
                if (session.canEdit) {
                    KitIconButton(UIcons.delete, stringResource(R.string.schedule_delete_cd), KitTone.Danger, {
                        // The session decides the delete path: the undoable removal, or a
                        // confirmation dialog set up through deleting.
                        if (session.undoFor("schedule")) {
                            // The key must use the same "schedule:<id>" form that the filter above
                            // checks, or the row will not hide.
                            session.removeWithUndo(
                                scope, "schedule:${entry.id}",
                                ctx.getString(R.string.kit_deleted, entry.name),
                                ctx.getString(R.string.lite_undo),
                            ) {
                                session.api.deleteSchedule(session.token, entry.id)
                                // onChanged bumps tick, so this list and the timeline above are
                                // refetched.
                                onChanged()
                            }
                        } else {
                            deleting = entry
                        }
                    })
                }
            }
        }
        // The dialog is shown while deleting is non-null. Confirming deletes the entry and
        // increments tick. The dismiss callback sets deleting back to null.
        deleting?.let { entry ->
            ConfirmDialog(stringResource(R.string.schedule_delete_title), stringResource(R.string.schedule_delete_desc), stringResource(R.string.delete), {
                session.run(scope) {
                    session.api.deleteSchedule(session.token, entry.id)
                    onChanged()
                }
            }, { deleting = null }, icon = UIcons.calendarRemove, item = {
                Text("${entry.name} · ${names[entry.playlistId] ?: "?"}\n${whenLabel(entry, zone)}")
            })
        }
    }
}

/**
 * For one-off entries, startsAt and endsAt must both be set, or the !! operator throws a
 * NullPointerException. Recurring entries show their days and their daily window instead.
 */
fun whenLabel(e: ScheduleEntry, zone: ZoneId): String =
    if (e.oneOff) {
        "${Format.eventTime(e.startsAt!!, zone)} → ${Format.eventTime(e.endsAt!!, zone)}"
    } else {
        "${Format.days(e.days)} · ${Format.window(e.start, e.end)}"
    }

/**
 * Lists screen groups with send, publish and remove actions, and offers a dialog to create a
 * group. Its three loaders run once. Nothing is drawn for the groups until they load, and no empty
 * hint is shown.
 */
@Composable
private fun GroupsSection(onChanged: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val groups = rememberLoader { session.api.groups(session.token) }
    val devices = rememberLoader { session.api.listDevices(session.token) }
    val playlists = rememberLoader { session.api.playlists(session.token) }
    var publishing by remember { mutableStateOf<ScreenGroup?>(null) }
    var sending by remember { mutableStateOf<ScreenGroup?>(null) }
    var showNew by remember { mutableStateOf(false) }
    // Resolved during composition so that the plain pick callback can pass it to session.run.
    val published = stringResource(R.string.device_published)
    val ctx = LocalContext.current

    SectionTitle(stringResource(R.string.groups_title))
    groups.data.orEmpty().forEach { group ->
        Text(
            pluralStringResource(R.plurals.groups_row, group.deviceIds.size, group.name, group.deviceIds.size),
            modifier = Modifier.padding(top = 8.dp),
        )
        // Group actions need canEdit, but the new-group button below needs canManage.
        if (session.canEdit) Row(verticalAlignment = Alignment.Top) {
            TextButton({ sending = group }) { Text(stringResource(R.string.send_to_screens)) }
            TextButton({ publishing = group }) { Text(stringResource(R.string.device_publish_playlist)) }
            TextButton({
                // Order of steps: the server delete, then a reload of this section's groups, then
                // onChanged to refresh the entries and timeline, then the toast.
                session.run(scope) {
                    session.api.deleteGroup(session.token, group.id)
                    groups.reload()
                    // The group's entries go with it.
                    onChanged()
                    // Uses ctx captured during composition, because the click lambda cannot call
                    // stringResource.
                    Toast.makeText(ctx, ctx.getString(R.string.kit_deleted, group.name), Toast.LENGTH_SHORT).show()
                }
            }) { Text(stringResource(R.string.lite_remove)) }
        }
    }
    if (session.canManage) {
        OutlinedButton({ showNew = true }, Modifier.padding(top = 4.dp)) { Text(stringResource(R.string.groups_new)) }
    }
    // The picker lists this section's playlists, loaded without the "all" argument that
    // ScheduleEntries passes.
    publishing?.let { group ->
        PickerDialog(
            title = stringResource(R.string.groups_publish_title, group.name),
            items = playlists.data.orEmpty(),
            label = { it.name },
            empty = stringResource(R.string.playlists_empty),
            onPick = { pl ->
                session.run(scope, published) { session.api.publishPlaylistToGroup(session.token, group.id, pl.id) }
            },
            onDismiss = { publishing = null },
        )
    }
    // The dialog supplies a media id and a duration, which are forwarded with the group id to the
    // group publish call.
    sending?.let { group ->
        SendToScreenDialog(
            target = group.name,
            publish = { mediaId, duration -> session.api.publishMediaToGroup(session.token, group.id, mediaId, duration) },
            onDismiss = { sending = null },
        )
    }
    if (showNew) {
        // Creating a group reloads only this section's groups. It does not call onChanged.
        NewGroupDialog(
            devices = devices.data.orEmpty(),
            onDismiss = { showNew = false },
            onCreate = { name, ids ->
                session.run(scope) {
                    session.api.createGroup(session.token, name, ids)
                    groups.reload()
                }
            },
        )
    }
}

/**
 * Collects a name and a set of device ids. Confirm is enabled only for a name that is not blank,
 * and it passes the trimmed name and a copy of the ids, then dismisses. Each chip toggles its id
 * in or out. Ids are kept in the order they were tapped: tapping B, then A, then B gives [A]. The
 * state is held with remember, so it starts empty each time the dialog enters composition.
 */
@Composable
fun NewGroupDialog(
    devices: List<DeviceResponse>,
    onDismiss: () -> Unit,
    onCreate: (String, List<String>) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    val chosen = remember { mutableStateListOf<String>() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                { onCreate(name.trim(), chosen.toList()); onDismiss() },
                enabled = name.isNotBlank(),
            ) { Text(stringResource(R.string.create)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.groups_new)) },
        text = {
            Column {
                OutlinedTextField(
                    name, { name = it },
                    label = { Text(stringResource(R.string.name)) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                devices.forEach { item ->
                    FilterChip(
                        selected = item.id in chosen,
                        onClick = { if (item.id in chosen) chosen.remove(item.id) else chosen.add(item.id) },
                        label = { Text(item.name) },
                    )
                }
            }
        },
    )
}
