/*
 * Compose screens for a simplified TV console: a list of the account's TVs, one TV's page, and an
 * add-TV form that pairs by a typed or scanned code. Each screen reads the TV list and per-TV
 * loops from LiteState and the API, token and manage permission from LocalSession. Navigation goes
 * out through callbacks (push, onBack, onDone, openFull) rather than being handled here. Taking a
 * piece off a loop goes through takeOff, either at once after a confirm dialog or through the
 * session's undo bar, and pairing goes through Session.pairTv, which reloads the state before
 * calling onDone.
 */
package com.renvevia.mobile

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.renvevia.shared.ApiException
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.LoopEntry
import com.renvevia.shared.MediaAsset
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Lists the TVs as tappable cards, then either an add button or a note, depending on whether the
 * session may manage TVs.
 */
@Composable
fun LiteTvs(state: LiteState, push: (LiteRoute) -> Unit) {
    val session = LocalSession.current
    // A null list means the TVs are not loaded yet; an empty list means they loaded and there are
    // none.
    val tvs = state.tvs
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The branch order matters: an error is shown only while no list has loaded, so a loaded
        // list stays on screen even if state.error is set.
        when {
            tvs == null && state.error != null -> EmptyHint(state.error!!)
            // No list and no error is treated as still loading, so a spinner is shown.
            tvs == null -> CircularProgressIndicator(Modifier.padding(24.dp))
            tvs.isEmpty() -> EmptyHint(stringResource(R.string.lite_no_tvs))
            else -> tvs.forEach { tv ->
                val loop = state.loops[tv.id]
                // Every card shares the same test tag and pushes the route for its own TV id.
                UCard(Modifier.padding(top = 10.dp)
                    .clickable { push(LiteRoute.Tv(tv.id)) }.testTag("lite-tv-card")) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Only the first preview entry is drawn, or null when there is none;
                            // 96dp wide at a 1.6 ratio gives a 60dp tall thumbnail.
                            PreviewThumb(tv.preview.firstOrNull(), Modifier.width(96.dp).aspectRatio(1.6f))
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                Text(tv.name, style = MaterialTheme.typography.titleMedium)
                                OnOff(tv)
                                // How many pieces the loop holds, and how often it comes round.
                                loop?.takeIf { it.loopId != null }?.let {
                                    // Shown only when the TV has a loop of its own (a non-null
                                    // loopId). With 2 or more items the text gives the count and
                                    // how often the loop comes round, from cycleSec; with 0 or 1
                                    // the plural resource picks its form from the count, e.g. 1
                                    // item gives the singular form.
                                    Text(
                                        if (it.items.size >= 2) stringResource(
                                            R.string.lite_tv_count_every, it.items.size,
                                            LiteRules.everyMinutes(it.cycleSec),
                                        )
                                        else pluralStringResource(
                                            R.plurals.lite_tv_count, it.items.size, it.items.size,
                                        ),
                                        color = Ulloo.muted,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                        // busyLine may return null, and the warning line is drawn only when it
                        // returns text.
                        busyLine(loop)?.let {
                            Text(
                                it,
                                Modifier.padding(top = 8.dp),
                                color = Ulloo.warnInk,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
            }
        }
        // Managers get the add button; everyone else sees a note to ask the owner.
        if (session.canManage) {
            Button(
                onClick = { push(LiteRoute.AddTv) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp)
                    .heightIn(min = 52.dp).testTag("lite-add-tv"),
            ) { Text(stringResource(R.string.lite_add_tv)) }
        } else {
            Text(stringResource(R.string.lite_ask_owner_tv),
                Modifier.padding(vertical = 16.dp), color = Ulloo.muted)
        }
    }
}

// The status icon with a plain on/off word beside it.
@Composable
private fun OnOff(tv: DeviceResponse) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TvStatusIcon(tv.status)
        // Only the exact status string "online" reads as on; any other value reads as off.
        Text(
            stringResource(if (tv.status == "online") R.string.lite_on else R.string.lite_off),
            Modifier.padding(start = 6.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// One TV's page: its name, status and what it plays. Those who can manage may rename
// it, remove it, or take pieces off its loop.
@Composable
fun LiteTvPage(state: LiteState, id: String, onBack: () -> Unit, openFull: (Route) -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // May be null until this TV's loop has loaded.
    val loop = state.loops[id]
    // Prefers the screen record carried by the loop and falls back to the list entry; while both
    // are missing, tv is null and the page shows a spinner.
    val tv = loop?.screen ?: state.tvs?.firstOrNull { it.id == id }
    // `null` = not renaming; else the name being typed.
    var renaming by remember { mutableStateOf<String?>(null) }
    // True while the remove-TV confirm dialog is open.
    var removing by remember { mutableStateOf(false) }
    // Kept as a MutableState object so the piece cards can set it to ask for a confirm, while this
    // page reads the same state through the delegate below.
    val takingOffState = remember { mutableStateOf<LoopEntry?>(null) }
    var takingOff by takingOffState
    // The pending save of each piece's seconds, one job per media id.
    val timers = remember { mutableMapOf<String, Job>() }
    // Play time per media id, used for the loop length below.
    val playSeconds = remember { mutableStateMapOf<String, Int>() }
    val thumbAspects = remember { mutableMapOf<String, Float>() }
    // Resolved here because takeOff is a plain function outside composition and cannot call
    // stringResource itself.
    val undo = stringResource(R.string.lite_undo)
    // Handed to each card as `viewing`; a non-null asset opens MediaDetailsScreen after the
    // column.
    val detailsState = remember { mutableStateOf<MediaAsset?>(null) }
    var details by detailsState

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = onBack,
                modifier = Modifier.heightIn(min = 48.dp).testTag("lite-tv-back"),
                contentPadding = PaddingValues(start = 0.dp, end = 12.dp),
            ) { Text(stringResource(R.string.lite_back_to_tvs)) }
            Spacer(Modifier.weight(1f))
            // The remove button is hidden until the TV is known, for non-managers, and while a
            // rename is in progress.
            if (tv != null && session.canManage && renaming == null) {
                KitIconButton(
                    UIcons.tvRemove,
                    stringResource(R.string.lite_remove_tv),
                    KitTone.Danger,
                    onClick = { removing = true },
                    modifier = Modifier.offset(x = 4.dp).testTag("lite-tv-remove"),
                )
            }
        }
        // return@Column ends only the column's body; the dialogs below still run, and each one
        // checks tv != null itself.
        if (tv == null) {
            CircularProgressIndicator(Modifier.padding(24.dp))
            return@Column
        }
        // A non-null draft shows the edit row. Row returns Unit, so `let` yields a non-null value
        // and the elvis branch runs only when renaming is null.
        renaming?.let { draft ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Leaves edit mode first, then calls the API only for a changed, non-blank name.
                // For example, "  Lobby  " on a TV already named "Lobby" trims to the same name,
                // so no request is made. On success the returned device replaces the TV in state.
                val save: () -> Unit = {
                    val newName = draft.trim()
                    renaming = null
                    if (newName.isNotEmpty() && newName != tv.name) {
                        session.run(scope) {
                            val renamed = session.api.updateDevice(session.token, tv.id, name = newName)
                            state.updateTv(renamed)
                        }
                    }
                }
                // Input is capped at 40 characters as it is typed.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { renaming = it.take(40) },
                    modifier = Modifier.weight(1f).testTag("lite-tv-name-field"),
                    textStyle = MaterialTheme.typography.titleLarge,
                    label = { Text(stringResource(R.string.lite_rename)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { save() }),
                    singleLine = true,
                )
                KitIconButton(
                    UIcons.check, stringResource(R.string.kit_save_name), KitTone.Edit,
                    onClick = save, modifier = Modifier.testTag("lite-tv-name-save"),
                )
                // Cancel drops the draft without saving.
                KitIconButton(
                    UIcons.close, stringResource(R.string.cancel), KitTone.Neutral,
                    onClick = { renaming = null },
                )
            }
        } ?: Row(verticalAlignment = Alignment.CenterVertically) {
            // fill = false lets a long name shrink and ellipsize, so the rename button stays on
            // screen.
            Text(
                tv.name,
                Modifier.weight(1f, fill = false).testTag("lite-tv-name"),
                style = MaterialTheme.typography.headlineSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (session.canManage) {
                KitIconButton(
                    UIcons.edit, stringResource(R.string.kit_rename, tv.name), KitTone.Edit,
                    onClick = { renaming = tv.name },
                    modifier = Modifier.testTag("lite-tv-rename"),
                )
            }
        }
        OnOff(tv)
        busyLine(loop)?.let {
            Text(
                it,
                Modifier.padding(top = 8.dp),
                color = Ulloo.warnInk,
            )
        }
        // No loop of its own: say what the TV plays by default.
        if (loop != null && loop.loopId == null) {
            // Used only when the TV has no loop of its own.
            val def = loop.default
            UCard(Modifier.padding(top = 12.dp)) {
                Text(
                    when {
                        // A default counts only if it exists, its kind is not "none" and its item
                        // count is nonzero. A sample default reads as the welcome content, kind
                        // "account" names the venue default, and any other kind names the full
                        // default. Otherwise the card says nothing is playing yet.
                        def != null && def.kind != "none" && def.items != 0 -> when {
                            def.sample -> stringResource(R.string.lite_tv_plays_welcome)
                            def.kind == "account" -> stringResource(
                                R.string.lite_tv_plays_venue_default, def.name,
                            )
                            else -> stringResource(R.string.lite_tv_plays_full, def.name)
                        }
                        else -> stringResource(R.string.lite_tv_nothing_yet)
                    }
                )
                // A real saved default links to the TV's page in the full console.
                if (def != null && !def.sample && def.items > 0) {
                    // Opens this TV's page in the full console.
                    TextButton(onClick = { openFull(Route.Device(tv.id)) }) {
                        Text(stringResource(R.string.lite_tv_manage))
                    }
                }
            }
        }
        // Pieces taken off and still waiting on their undo are left out.
        val deck =
            (loop?.items ?: emptyList()).filter {
                // The key "loop:<tvId>:<mediaId>" has the same form that takeOff hands to
                // removeWithUndo, so a piece hidden here is the one waiting on its undo.
                !session.isRemoved("loop:${tv.id}:${it.item.mediaId}")
            }
        // The heading appears only for a TV with its own loop, and its count is the filtered deck,
        // so hidden pieces are not counted.
        if (loop?.loopId != null) {
            Text(
                stringResource(R.string.lite_playing_order, deck.size),
                Modifier.padding(start = 0.dp, top = 16.dp, bottom = 4.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (loop?.loopId != null && deck.isEmpty()) EmptyHint(stringResource(R.string.lite_tv_empty))
        // One card per piece, in playing order.
        deck.forEachIndexed { index, entry ->
            val media = entry.media
            val mediaId = entry.item.mediaId
            UCard(Modifier.padding(top = 8.dp)) {
                // LiteTvCardContent returns something that is then called with the card's content
                // receiver. The shared timers, play-time map, viewing state and take-off state are
                // all passed in so that the cards can write back into this page.
                LiteTvCardContent(
                    asset = media, index = index, session = session, mediaId = mediaId,
                    response = tv, state = state, context = context, undoLabel = undo, entry = entry,
                    viewing = detailsState, pendingSec = playSeconds, loop = loop, timers = timers,
                    takingOff = takingOffState,
                )(this)
            }
        }
        // Loop length: each piece's known play time, else its planned show time.
        val seconds = deck.sumOf { entry ->
            entry.item.mediaId?.let { playSeconds[it] } ?: entry.showSec
        }
        // A piece falls back to showSec when it has no media id, or when no play time has been
        // recorded for its id. For example, one piece with 30 recorded seconds and another with
        // showSec 15 give 45. The length is shown only for 2 or more pieces with a positive total;
        // otherwise a spacer keeps the bottom gap.
        if (deck.size >= 2 && seconds > 0) {
            Text(
                stringResource(
                    R.string.lite_loop_length,
                    LiteRules.clock(seconds),
                    LiteRules.everyMinutes(seconds),
                ),
                Modifier.padding(start = 0.dp, top = 12.dp, bottom = 20.dp),
                color = Ulloo.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Spacer(Modifier.height(20.dp))
        }
    }
    // Drawn after the column so it sits over the page; dismissing it clears the viewed asset.
    details?.let { d -> MediaDetailsScreen(d, onDismiss = { details = null }) }
    // Confirm before taking a piece off; it then goes at once.
    val doomed = takingOff
    // The entry is copied into a local value so the dialog's lambdas capture a non-null value.
    if (tv != null && doomed != null) {
        val m = doomed.media
        // A piece without media gets the live-game label in the title and an empty title in its
        // item row. Confirming commits at once (withUndo = false).
        ConfirmDialog(
            title = stringResource(
                R.string.lite_take_off_title,
                m?.title ?: stringResource(R.string.lite_live_game), tv.name,
            ),
            message = stringResource(R.string.lite_take_off_desc),
            confirm = stringResource(R.string.lite_take_off),
            onConfirm = { takeOff(tv, session, state, context, undo, doomed, withUndo = false) },
            onDismiss = { takingOff = null },
            icon = UIcons.close,
            tone = KitTone.Neutral,
            item = {
                ConfirmItem(
                    m?.title ?: "",
                    m?.let { kindLabel(it.kind) },
                    if (m != null) { { MediaThumb(m) } } else null,
                )
            },
        )
    }
    // Unpairs the TV, drops it from state, then goes back. The steps run in order inside
    // session.run, so if unpair throws, the state is left as it was and the page stays.
    if (tv != null && removing) {
        ConfirmDialog(
            title = stringResource(R.string.lite_remove_tv_title, tv.name),
            message = stringResource(R.string.lite_remove_tv_desc, tv.name, stringResource(R.string.player_name)),
            confirm = stringResource(R.string.lite_remove_tv),
            onConfirm = {
                session.run(scope) {
                    session.api.unpair(session.token, tv.id)
                    state.clearTv(tv.id)
                    onBack()
                }
            },
            onDismiss = { removing = false },
            icon = UIcons.tvRemove,
            item = {
                ConfirmItem(tv.name, stringResource(
                    if (tv.status == "online") R.string.lite_on else R.string.lite_off))
            },
        )
    }
}

// The confirm card's plain word for a kind of media.
@Composable
fun kindLabel(kind: String?): String = stringResource(
    when (kind) {
        "game" -> R.string.kit_game
        "video" -> R.string.kit_video
        "announcement" -> R.string.kit_notice
        else -> R.string.kit_photo
    },
)

// A "#rrggbb" colour as an opaque ARGB int, or the fallback when it doesn't parse.
private fun argb(hex: String?, fallback: Int): Int {
    // A null hex is treated as an empty string, and the fallback is returned whenever
    // Format.hexColor gives null.
    val color = Format.hexColor(hex ?: "") ?: return fallback
    // Drops the leading '#', parses the rest as hex and forces full alpha. For example, "#101828"
    // gives 0x101828, which becomes 0xFF101828 and is a negative Int.
    return (color.substring(1).toLong(16) or 0xFF000000L).toInt()
}

// Adds a TV by its pairing code, typed or scanned from the TV's QR.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LiteAddTv(state: LiteState, onDone: () -> Unit, onBack: () -> Unit, openFull: (Route) -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // An error or guidance message shown under the fields; typing a new code or starting a pair
    // clears it.
    var rejected by remember { mutableStateOf<String?>(null) }
    var wifiGuide by remember { mutableStateOf(false) }
    // Disables the add button during a claim. Only onRejected sets it back to false; a successful
    // pair calls onDone instead.
    var pairing by remember { mutableStateOf(false) }
    // Existing TV names, used to hide name suggestions already in use and to make the final name
    // unique.
    val taken = (state.tvs ?: emptyList()).map { it.name }
    // A pairing QR fills the code; any other QR gets a plain note of what it is.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@rememberLauncherForActivityResult
        // Each scan clears the Wi-Fi prompt first; only a Wi-Fi setup QR turns it back on.
        wifiGuide = false
        when (LiteRules.classifyScan(contents)) {
            LiteRules.Scan.Pairing -> {
                // The scanned code is trimmed and uppercased, e.g. " ab12 " becomes "AB12", and
                // any earlier rejection is cleared.
                code = contents.trim().uppercase()
                rejected = null
            }
            LiteRules.Scan.GuestCast -> rejected = context.getString(
                R.string.lite_qr_guest_cast, context.getString(R.string.player_name),
            )
            LiteRules.Scan.WifiSetup -> {
                rejected = context.getString(R.string.lite_qr_wifi)
                wifiGuide = true
            }
            LiteRules.Scan.Other -> rejected =
                context.getString(R.string.lite_qr_other, context.getString(R.string.player_name))
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 4.dp)) {
            Text(stringResource(R.string.lite_back_to_tvs))
        }
        Text(stringResource(R.string.lite_add_tv), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.lite_add_tv_hint, stringResource(R.string.player_name)),
            Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodyLarge,
        )

        // The TV setup guide, opened on demand.
        var showSetupGuide by remember { mutableStateOf(false) }
        TextButton(onClick = { showSetupGuide = true }, modifier = Modifier.testTag("tvsetup-open")) {
            Text(stringResource(R.string.setup_open))
        }
        // Both closing the guide and its pair action simply hide it; the form stays as it is.
        if (showSetupGuide) TvSetupGuide(onDismiss = { showSetupGuide = false }, onPair = { showSetupGuide = false })

        // Scans the pairing QR shown on the TV.
        Button(
            onClick = {
                scanner.launch(ScanOptions().apply {
                    // Scans QR codes only, without a beep and with rotation allowed.
                    setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    setPrompt(context.getString(R.string.lite_scan_prompt))
                    setBeepEnabled(false)
                    setOrientationLocked(false)
                })
            },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
                .heightIn(min = 56.dp).testTag("lite-scan"),
        ) { Text(stringResource(R.string.lite_scan)) }
        // A typed code is uppercased but not trimmed here; pairTv trims it before the claim.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.uppercase(); rejected = null },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("lite-code"),
            label = { Text(stringResource(R.string.lite_type_code)) },
            singleLine = true,
        )

        Text(stringResource(R.string.lite_name_tv), Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Suggested names already used by a TV are left out. A chip shows as selected only
            // when the name field matches it exactly.
            LiteRules.TV_NAMES.filter { it !in taken }.forEach { idea ->
                FilterChip(
                    selected = name == idea,
                    onClick = { name = idea },
                    label = { Text(idea) },
                )
            }
        }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth().testTag("lite-tv-name"),
            label = { Text(stringResource(R.string.lite_or_own_name)) },
            singleLine = true,
        )

        // With the Wi-Fi flag set, the message also offers a button that opens the full console's
        // pairing route.
        rejected?.let {
            Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error)
            // A Wi-Fi setup QR: offer the full console's pairing screen.
            if (wifiGuide) TextButton(onClick = { openFull(Route.Pair) }) {
                Text(stringResource(R.string.lite_try_again))
            }
        }
        // Launched in this screen's composition scope. The button stays disabled until both code
        // and name are non-blank and no claim is running.
        Button(
            onClick = {
                pairing = true
                rejected = null
                scope.launch {
                    session.pairTv(code, name, taken, state, context, onDone,
                        onRejected = { rejected = it; pairing = false })
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp)
                .heightIn(min = 56.dp).testTag("lite-add-done"),
            enabled = !pairing && code.isNotBlank() && name.isNotBlank(),
        ) { Text(stringResource(R.string.lite_add_tv)) }
        // Says where to find the code on the TV.
        TextButton(
            onClick = { rejected = context.getString(R.string.lite_no_code_help, context.getString(R.string.player_name)) },
            modifier = Modifier.padding(top = 4.dp),
        ) { Text(stringResource(R.string.lite_no_code)) }

        // Lists the existing TVs with their on/off state whenever at least one has a name in the
        // list.
        if (taken.isNotEmpty()) {
            Text(stringResource(R.string.lite_your_tvs, taken.size),
                Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium)
            state.tvs.orEmpty().forEach { existing ->
                Row(Modifier.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(existing.name, Modifier.weight(1f), fontWeight = FontWeight.Medium)
                    OnOff(existing)
                }
            }
        }
        // Leaves 24dp of space at the bottom of the form.
        Spacer(Modifier.padding(top = 0.dp, bottom = 24.dp))
    }
}

// Takes a piece off the TV's loop: with undo it goes through the session's undo
// bar, else at once. A copy of what was taken off is kept in the phone's album.
internal fun takeOff(tv: DeviceResponse, session: Session, state: LiteState, context: Context, undo: String, entry: LoopEntry, withUndo: Boolean) {
    // Without a media id, the tap does nothing.
    val mediaId = entry.item.mediaId ?: return
    // Captured before the commit runs, so the album copy uses the media as it was when the piece
    // was taken off.
    val media = entry.media
    // The server call and the album copy together. It either runs at once or is handed to
    // removeWithUndo, which decides when it runs.
    val commit: suspend () -> Unit = commit@{
        // The loops map is read before the network call; the new map is that snapshot with this
        // TV's entry replaced by the fresh loop.
        val loops = state.loops
        val fresh = session.api.takeOffLoop(session.token, tv.id, mediaId)
        state.loops = loops + (tv.id to fresh)
        // Only the immediate path shows this message; with undo, the same text goes to
        // removeWithUndo instead.
        if (!withUndo) session.snackbar.showSnackbar(context.getString(R.string.lite_taken_off, tv.name))
        // A piece without media stops here, after being taken off, with no album copy.
        val asset = media ?: return@commit
        // Notices are drawn again from their title, text and colours, using the fallback colours
        // when a colour does not parse. Other kinds are saved from their URL with a MIME type from
        // PhoneAlbum.mimeOf, and a missing URL counts as not saved.
        val saved = if (asset.kind == "announcement") {
            // A notice is drawn again on the phone from its text and colours.
            PhoneAlbum.saveNotice(
                context, session.store, asset.title, asset.text.orEmpty(),
                argb(asset.bgColor, 0xFF101828.toInt()), argb(asset.textColor, 0xFFFFFFFF.toInt()),
            )
        } else {
            val url = asset.url
            if (url != null) {
                PhoneAlbum.saveFromUrl(
                    context, session.store, asset.title, PhoneAlbum.mimeOf(url, asset.kind), url,
                )
            } else {
                false
            }
        }
        // The album note appears only when a copy was actually saved.
        if (saved) session.snackbar.showSnackbar(context.getString(R.string.album_saved))
    }
    if (!withUndo) {
        // Only ApiException is caught here: an unauthorized error signs out, and any other shows
        // its message, or an empty string when it has none.
        state.scope.launch {
            try { commit() } catch (e: ApiException) {
                if (e.isUnauthorized) session.onSignedOut() else session.snackbar.showSnackbar(e.message ?: "")
            }
        }
    } else {
        // The key matches the one the TV page filters its deck by, so the piece disappears from
        // the page while its undo is pending.
        session.removeWithUndo(
            state.scope, "loop:${tv.id}:$mediaId",
            context.getString(R.string.lite_taken_off, tv.name), undo, true, commit,
        )
    }
}

/**
 * Claims the pairing [code] a TV shows, under [name] made unique among [taken]; then reloads the
 * TVs and calls [onDone]. A refusal is handed to [onRejected] in words.
 */
internal suspend fun Session.pairTv(
    code: String, name: String, taken: List<String>, state: LiteState, context: Context,
    onDone: () -> Unit, onRejected: (String) -> Unit,
) {
    try {
        // The code is trimmed, and the name is passed through LiteRules.freeName against the taken
        // names before the claim.
        api.claimPairing(code.trim(), LiteRules.freeName(name, taken), token)
        // The TVs are reloaded and onDone is called only after the claim returns without throwing.
        state.refresh(this)
        onDone()
    } catch (e: ApiException) {
        // Any policy on the error goes to onPolicy, whichever branch follows.
        e.policy?.let(onPolicy)
        // An unauthorized error signs out without calling onRejected, so the caller's pairing flag
        // stays set. Any other error is reported through onRejected, with a generic message when
        // the error has none.
        if (e.isUnauthorized) onSignedOut()
        else onRejected(e.message ?: context.getString(R.string.lite_send_failed))
    }
}
