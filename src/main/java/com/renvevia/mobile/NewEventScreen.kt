/*
 * Builds the form for creating an event: a name, a kind chosen from tiles, a date with start and
 * end times, a switch, and a choice of paired screens, with a sticky button that submits them. The
 * form values live in state held at the top of NewEventScreen. Tapping a date, time or screens
 * tile sets a picking key that opens the matching dialog, and confirming the dialog writes back
 * into that state. The span is recomputed from date, times and zone on every recomposition, and it
 * drives both the duration note and the hint that enables the button. Pressing the button sets
 * saving and hands the states, a copy of the chosen screen ids and the span to
 * createEventAndAssignScreens inside session.run.
 */
package com.renvevia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvevia.shared.DeviceResponse
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
fun NewEventScreen(onBack: () -> Unit, onCreated: (String) -> Unit) {
    // The session supplies the api and token for the device list, and the create call runs through
    // it.
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // One zone serves both today's date and the span computation, so the default date and the span
    // agree.
    val zone = rememberZone()

    // Paired screens, offered in the screens picker.
    val devices = rememberLoader<List<DeviceResponse>> { session.api.listDevices(session.token) }

    // Held as states, which the create call reads when tapped.
    val titleState = rememberSaveable { mutableStateOf("") }
    var title by titleState
    val eventTypeState = rememberSaveable { mutableStateOf("wedding") }
    var eventType by eventTypeState
    // Recomputed on each recomposition. It seeds date only once, because rememberSaveable keeps
    // the first value, and later it is compared against for the today/tomorrow word.
    val today = LocalDate.now(zone)
    // Stored as an ISO date string, which is the form DatePickDialog parses and writes back.
    var date by rememberSaveable { mutableStateOf(today.toString()) }
    var start by rememberSaveable { mutableStateOf("18:00") }
    var end by rememberSaveable { mutableStateOf("23:30") }
    // Whether guests' uploads wait for approval before they show.
    val loopState = rememberSaveable { mutableStateOf(true) }
    var loop by loopState
    // Kept as a state list so toggling an id recomposes the checkboxes in both the card and the
    // dialog, and saved like screensPicked so both survive recreation together.
    val screens = rememberSaveable(saver = listSaver({ it.toList() }, { it.toMutableStateList() })) { mutableStateListOf<String>() }
    // Whether the user has chosen screens themselves.
    var screensPicked by rememberSaveable { mutableStateOf(false) }
    // Holds which dialog is open: "date", "start", "end" or "screens", or null for none. It is
    // plain remember, so an open dialog is not restored after recreation.
    var picking by remember { mutableStateOf<String?>(null) }

    // Kept as a state object so createEventAndAssignScreens can write it from outside this
    // composition. It is not saveable, so it starts false after recreation.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // Resolved here because stringResource works only during composition, not inside the coroutine
    // the button launches.
    val noScreens = stringResource(R.string.new_event_screens_failed)

    // Keyed on the loaded list, so it reruns whenever devices.data changes, and it returns early
    // while that is still null.
    LaunchedEffect(devices.data) {
        val list = devices.data ?: return@LaunchedEffect
        if (!screensPicked && list.size == 1) { // single-screen shortcut: pre-select the only device
            // With exactly one device and no choice made yet, screens becomes just that id: one
            // device with id "a" gives ["a"]. With two or more devices nothing is preselected.
            // Clearing first stops a rerun from adding the id twice.
            screens.clear()
            screens.add(list.first().id)
        }
    }

    // May be null, which the checks below treat as a bad time. Otherwise it carries the minutes
    // and whether the end falls on the next day.
    val span = Format.eventSpan(date, start, end, zone)
    // The first failing check wins, so a blank name is reported before any time problem. A null
    // span and a span of zero or fewer minutes give the same message. Null means the form can be
    // submitted.
    val timeError = when {
        title.isBlank() -> stringResource(R.string.new_event_need_name)
        span == null -> stringResource(R.string.new_event_need_time)
        span.minutes <= 0 -> stringResource(R.string.new_event_need_time)
        else -> null
    }

    Column(Modifier.fillMaxSize()) {
        FormTopBar(title = stringResource(R.string.new_event_title), onClose = onBack)

        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            // Name
            FieldLabel(stringResource(R.string.new_event_name))
            // Writes straight into title, which also feeds the blank-name check above.
            OutlinedTextField(
                title, { title = it }, singleLine = true,
                placeholder = { Text(stringResource(R.string.new_event_name)) },
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(),
                colors = whiteField(),
            )

            // Type — icon+word tiles, three per row.
            FieldLabel(stringResource(R.string.new_event_type))
            // The five kinds split into a row of three and a row of two.
            eventKinds.chunked(3).forEach { row ->
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { type ->
                        KindTile(
                            kind = type,
                            selected = eventType == type,
                            modifier = Modifier.weight(1f),
                            onClick = { eventType = type },
                        )
                    }
                    // Pads a short row with weighted spacers so its tiles stay a third wide: the
                    // row of two gets one spacer.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }

            // Date and times on their own rows, each a button opening the picker.
            FieldLabel(stringResource(R.string.new_event_when))
            // Only sets picking; the dialog itself is composed after the main column.
            Tappable(onClick = { picking = "date" }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(UIcons.calendar, null, Modifier.size(20.dp), tint = Ulloo.brand)
                    Text(
                        Format.longDate(date) ?: date,
                        Modifier.weight(1f).padding(start = 12.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // An unparseable date gives null, which matches neither case, so no relative
                    // word is shown.
                    val parsed = runCatching { LocalDate.parse(date) }.getOrNull()
                    val relative = when (parsed) {
                        today -> stringResource(R.string.new_event_today)
                        today.plusDays(1) -> stringResource(R.string.new_event_tomorrow)
                        else -> null
                    }
                    if (relative != null) Text(relative, color = Ulloo.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Start and end as two equal tiles (label above the value).
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both tiles have weight 1 and split the row evenly. Each one sets picking to its
                // own key.
                TimeTile(stringResource(R.string.new_event_starts), start, Modifier.weight(1f)) { picking = "start" }
                TimeTile(stringResource(R.string.new_event_ends), end, Modifier.weight(1f)) { picking = "end" }
            }
            // Derived from the two times — stated, not editable.
            span?.let { s ->
                val note = "${Format.durationWords(s.minutes)} · " +
                    stringResource(if (s.nextDay) R.string.new_event_next_day else R.string.new_event_same_day)
                // Shown whenever the span exists, even when its minutes are zero or negative and
                // the button is disabled.
                Text(note, color = Ulloo.muted, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp))
            }

            Spacer(Modifier.height(20.dp))

            UCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.share_preview_title), Modifier.weight(1f))
                // Reads and writes loop, whose state object is passed to the create call.
                Switch(checked = loop, onCheckedChange = { loop = it })
            }
            }

            Spacer(Modifier.height(12.dp))
            // Empty while devices.data is null, so the card shows the empty message until a list
            // arrives.
            val allDevices = devices.data.orEmpty()
            UCard(
                modifier = Modifier.clickable { picking = "screens" },
            ) {
                // Screens listed with checkboxes and status; tapping the card opens the picker.
                Column {
                    if (allDevices.isEmpty()) {
                        Text(stringResource(R.string.new_event_screens_empty))
                    }
                    allDevices.forEach { device ->
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onCheckedChange is null, so the checkbox only mirrors screens. A tap
                            // on the row reaches the card's clickable and opens the dialog.
                            Checkbox(checked = screens.contains(device.id), onCheckedChange = null)
                            TvStatusIcon(device.status)
                            Text(device.name, Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }

        // Enabled only when there is no hint and no save in progress, which blocks a second tap
        // while a request runs. The handler re-reads span to get a non-null value, sets saving,
        // and passes a copy of screens so toggles made later don't alter the request.
        BottomAction(
            hint = timeError,
            label = stringResource(R.string.new_event_create),
            enabled = timeError == null && !saving,
            onClick = {
                val s = span ?: return@BottomAction
                saving = true
                session.run(scope) {
                    // Saving is cleared whether the event is made or not, so a failed request
                    // leaves the button usable again. A screen that can't be added shows the
                    // screens-failed note; the new event's id goes to onCreated.
                    createEventAndAssignScreens(
                        session, s, screens.toList(), onCreated, titleState, eventTypeState, loopState, savingState, noScreens,
                    )
                }
            },
        )
    }

    // Pickers.
    picking?.let { which ->
        when (which) {
            "date" -> DatePickDialog(date, onChange = { date = it }, onDismiss = { picking = null })
            "start" -> TimePickDialog(start, onChange = { start = it }, onDismiss = { picking = null })
            "end" -> TimePickDialog(end, onChange = { end = it }, onDismiss = { picking = null })
            "screens" -> AlertDialog(
                onDismissRequest = { picking = null },
                confirmButton = { TextButton(onClick = { picking = null }) { Text(stringResource(R.string.done)) } },
                title = { Text(stringResource(R.string.new_event_screens)) },
                text = {
                    Column {
                        // Reads the same loader data as the card, so both show the same devices
                        // and checkbox states.
                        val list = devices.data.orEmpty()
                        if (list.isEmpty()) {
                            Text(stringResource(R.string.new_event_screens_empty))
                        }
                        list.forEach { device ->
                            Row(
                                Modifier.fillMaxWidth().clickable {
                                    // Marks the choice as the user's own, so a later device reload
                                    // no longer applies the single-screen preselection.
                                    screensPicked = true
                                    // Adds an id only when it is absent, so each id appears at
                                    // most once.
                                    if (screens.contains(device.id)) screens.remove(device.id)
                                    else screens.add(device.id)
                                },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // As in the card, the checkbox ignores taps itself, and the row's
                                // clickable does the toggling.
                                Checkbox(checked = screens.contains(device.id), onCheckedChange = null)
                                TvStatusIcon(device.status)
                                Text(device.name, Modifier.padding(start = 8.dp))
                            }
                        }
                    }
                },
            )
        }
    }
}

// Form pieces

/** An icon+word tile that toggles. Selected = brand soft fill, 1.5dp brand
 *  ring, brand icon. */
@Composable
private fun KindTile(
    kind: String, selected: Boolean,
    modifier: Modifier, onClick: () -> Unit,
) {
    // Selection changes the fill, the border width (1.5dp against 1dp) and its colour, and the
    // icon and text colours. heightIn gives every tile at least 72dp of height.
    Column(
        modifier
            .heightIn(min = 72.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Ulloo.brandSoft else Ulloo.card)
            .border(
                BorderStroke(
                    if (selected) 1.5.dp else 1.dp,
                    if (selected) Ulloo.brand else MaterialTheme.colorScheme.outline,
                ),
                RoundedCornerShape(12.dp),
            )
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Kinds the lookups don't name get their fallback icon and label.
        Icon(eventKindIcon(kind), null, Modifier.size(22.dp), tint = if (selected) Ulloo.brand else Ulloo.ink)
        Text(
            eventKindLabel(kind),
            style = MaterialTheme.typography.bodyMedium,
            color = if (selected) Ulloo.brandDeep else Ulloo.ink,
            textAlign = TextAlign.Center,
        )
    }
}

/** One of the two equal time cards: small label above, big value below. */
@Composable
private fun TimeTile(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // Forwards the caller's modifier, so the weight from the row reaches the tile.
    Tappable(modifier, onClick) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = Ulloo.muted)
        Text(value, style = MaterialTheme.typography.titleMedium)
    }
}

/** A field-styled button (date/time pick-me tiles). */
@Composable
private fun Tappable(
    modifier: Modifier = Modifier, onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. clip comes before background and clickable so the fill and
    // ripple stay inside the rounded corners, and padding comes last so the click area includes
    // it.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Ulloo.card)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        content = content,
    )
}

/** In-sheet top bar: title left, close button right. */
@Composable
fun FormTopBar(title: String, onClose: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the title take the free width, which pushes the close button to the right
        // edge.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        IconButton(onClick = onClose) {
            Icon(UIcons.close, null)
        }
    }
}

/** Grouped field heading, above the field it names. */
@Composable
fun FieldLabel(text: String) {
    Text(
        text,
        Modifier.padding(top = 16.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Sticky bottom bar: optional hint + one primary pill, hairline above. */
@Composable
fun BottomAction(
    hint: String?, label: String, enabled: Boolean,
    content: (@Composable () -> Unit)? = null, onClick: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface),
    ) {
        HorizontalDivider(color = Ulloo.line)
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // With a null hint nothing is drawn above the button.
            hint?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = Ulloo.muted, modifier = Modifier.padding(bottom = 8.dp))
            }
            Button(
                onClick = onClick, enabled = enabled,
                shape = RoundedCornerShape(50), // pill-shaped
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text(label, style = MaterialTheme.typography.titleMedium) }
            // An optional slot under the button; NewEventScreen passes none.
            content?.invoke()
        }
    }
}

/** White field colours with an outlined unfocused border. */
@Composable
fun whiteField(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = Ulloo.card,
    unfocusedContainerColor = Ulloo.card,
    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
)

/**
 * Any kind not named here, "other" included, gets the moreHoriz icon.
 */
fun eventKindIcon(kind: String): ImageVector = when (kind) {
    "wedding" -> UIcons.rings
    "conference" -> UIcons.monitor
    "birthday" -> UIcons.cake
    "meeting" -> UIcons.people
    else -> UIcons.moreHoriz
}

/** The kinds of event, in the order they are offered. */
val eventKinds = listOf("wedding", "birthday", "conference", "meeting", "other")

/** The word for an event [kind]. */
@Composable
fun eventKindLabel(kind: String): String = stringResource(
    when (kind) {
        "wedding" -> R.string.event_kind_wedding
        "birthday" -> R.string.event_kind_birthday
        "conference" -> R.string.event_kind_conference
        "meeting" -> R.string.event_kind_meeting
        else -> R.string.event_kind_other
    }
)

/** A calendar for an ISO date; the picked day replaces [value]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickDialog(value: String, onChange: (String) -> Unit, onDismiss: () -> Unit) {
    // The picker counts days as UTC midnights.
    val initial = runCatching { LocalDate.parse(value) }.getOrNull()
    // Starts at the UTC midnight of the parsed day. When value doesn't parse, the initial value is
    // null and the calendar opens with nothing selected.
    val state = rememberDatePickerState(initial?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli())
    // Confirm turns the selected millis back into a day in UTC, the zone used above, so the day
    // round-trips whatever the device zone is. With no selection, it closes without calling
    // onChange.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }
                onDismiss()
            }) { Text(stringResource(R.string.done)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    ) { DatePicker(state) }
}

/** A 24-hour clock for a "HH:mm" time; the picked time replaces [value]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimePickDialog(value: String, onChange: (String) -> Unit, onDismiss: () -> Unit) {
    // Falls back to midnight when Format.normalizeClock returns null. The clock string is split on
    // the colon and read as hour and minute, so a normalized "18:00" gives 18 and 0.
    val (hour, minute) = (Format.normalizeClock(value) ?: "00:00").split(":").map { it.toInt() }
    // The starting hour and minute are taken only when the state is first remembered.
    val state = rememberTimePickerState(hour, minute, is24Hour = true)
    // Confirm writes the picked time zero-padded, so hour 7 and minute 5 give "07:05", matching
    // the "HH:mm" strings the form stores.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onChange("%02d:%02d".format(state.hour, state.minute)); onDismiss() }) {
                Text(stringResource(R.string.done))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        text = { TimePicker(state) },
    )
}
