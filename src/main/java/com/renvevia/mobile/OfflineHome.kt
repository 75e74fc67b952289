/*
 * Runs the offline content screen of the phone app. A library stored under the app's files
 * directory holds the paired screens and an ordered playlist, and Compose state mirrors it. A rev
 * counter is bumped after each library change so the playlist snapshot is rebuilt. Status maps
 * keyed by screen id are filled by a ten-second poll, by discovery updates, and by probeScreen
 * after pairing or syncing. syncScreen marks a screen busy, pushes the playlist over a LocalClient
 * built by clientFor, records the version it sent and then re-probes the screen. Dialogs pair a
 * new screen and compose a text notice.
 */
package com.renvevia.mobile

import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.renvevia.shared.ApiException
import com.renvevia.shared.LocalClient
import com.renvevia.shared.LocalKey
import com.renvevia.shared.LocalStore
import com.renvevia.shared.OfflineItem
import com.renvevia.shared.OfflineLibrary
import com.renvevia.shared.OfflineScreen
import com.renvevia.shared.OfflineSync
import com.renvevia.shared.PairInvite
import com.renvevia.shared.SecretVault
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Choices, in seconds, for how long a text notice stays on screen; the notice dialog starts at 15,
 * which is in this list, so one chip begins selected.
 */
private val DURATIONS = listOf(5, 10, 15, 30, 60)

/** The library backed by `filesDir/offline`, with its secrets kept in [LocalStore]. */
fun offlineLibrary(ctx: Context): OfflineLibrary {
    // The vault treats a null value as a request to clear the entry, so a removed secret is
    // deleted from the store rather than kept as a string.
    val store = LocalStore(ctx)
    val vault = object : SecretVault {
        override fun get(name: String) = store.getString(name)
        override fun put(name: String, value: String?) {
            if (value == null) store.clear(name) else store.putString(name, value)
        }
    }
    // Each call builds a new LocalStore and library over the same directory; OfflineHome keeps one
    // instance per composition through remember.
    return OfflineLibrary(File(ctx.filesDir, "offline"), vault)
}

/** The offline content library: screens to push playlists to, the playlist items, and the
 *  sync and notice actions. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OfflineHome(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val library = remember { offlineLibrary(ctx) }
    // The state object itself is kept, not only the rev delegate, so OfflineHomeCardContent
    // receives the same counter that rev reads and writes.
    val revState = remember { mutableIntStateOf(0) }
    var rev by revState
    // Device name sent with each request as the by value; trim removes the leading or trailing
    // space left when either Build field is empty.
    val phone = remember { "${Build.MANUFACTURER} ${Build.MODEL}".trim() }
    // Last known reachability and playlist version per screen id; it is a snapshot state map, so
    // writes from coroutines recompose the cards.
    val statuses = remember { mutableStateMapOf<String, ScreenStatus>() }
    // Maps screen id to a progress label while a push runs; the presence of the key is what marks
    // that screen as busy.
    val syncing = remember { mutableStateMapOf<String, String>() }
    val adding = remember { mutableStateOf(false) }
    val newNotice = remember { mutableStateOf(false) }
    // Number of documents in the current import, or 0 when idle; the importing line shows only
    // while this is above 0.
    val importing = remember { mutableStateOf(0) }
    // Latest outcome text for an import or sync; each new outcome replaces the previous one.
    val message = remember { mutableStateOf<String?>(null) }

    // Poll every screen's status, then wait 10 seconds and poll again.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled because the composable leaves the
        // composition.
        while (true) {
            // Screens are probed one after another, so each round lasts as long as all their
            // requests together, plus the 10-second pause.
            library.screens.forEach { screen ->
                val result = withContext(Dispatchers.IO) {
                    try {
                        // A status reply that has no playlist object still counts as reachable,
                        // with a null version.
                        val playlist = clientFor(phone, library, screen).status().optJSONObject("playlist")
                        ScreenStatus(reachable = true, version = playlist?.optString("version"))
                    } catch (e: ApiException) {
                        ScreenStatus(reachable = false, error = e.message)
                    }
                }
                statuses[screen.id] = result
            }
            delay(10_000)
        }
    }

    // Follow screens found nearby: a known screen reported at a new address is updated and re-probed.
    DisposableEffect(Unit) {
        // The callback gets host, port and id for each sighting; only ids already in the library
        // whose address changed are acted on, so other screens are ignored.
        val stop = discover(ctx, null) { host, port, id ->
            val screen = library.screens.firstOrNull { it.id == id }
            if (screen != null && (screen.host != host || screen.port != port)) {
                // The address is stored first, because clientFor takes host and port from the
                // screen object it is given.
                library.updateScreen(screen.id) { it.copy(host = host, port = port) }
                scope.launch {
                    rev++
                    val moved = library.screens.firstOrNull { it.id == screen.id } ?: screen
                    probeScreen(statuses, phone, library, moved)
                }
            }
        }
        // Stops discovery when this screen leaves the composition.
        onDispose { stop() }
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Set before the coroutine starts, so the importing count appears at once.
        importing.value = uris.size
        scope.launch {
            val outcome = withContext(Dispatchers.IO) {
                // Each document is copied to a cache file and then added to the library. Its temp
                // file is deleted whether the copy and add succeed or fail.
                var imported = 0
                val failures = mutableListOf<String>()
                uris.forEach { uri ->
                    val temp = File(ctx.cacheDir, "offline-import-$imported.tmp")
                    try {
                        // A null stream is turned into an exception with a localized message, so
                        // it lands in the same failure list as other errors.
                        val stream = ctx.contentResolver.openInputStream(uri)
                            ?: error(ctx.getString(R.string.offline_no_file))
                        // The content is copied to a local file first, which addMedia then reads.
                        stream.use { input -> temp.outputStream().use { out -> input.copyTo(out) } }
                        // describe supplies the display name and MIME type, which become the
                        // item's title and mime.
                        val (name, mime) = describe(ctx, uri)
                        // addMedia gets a stream factory over the local temp copy, not over the
                        // content URI.
                        library.addMedia(mime = mime, title = name) { temp.inputStream() }
                        imported++
                    } catch (e: Exception) {
                        // describe is called again here, so the failure text can name the document
                        // even when opening or copying it failed.
                        failures += ctx.getString(
                            R.string.offline_import_failed,
                            describe(ctx, uri).first,
                            e.message.orEmpty(),
                        )
                    } finally {
                        temp.delete()
                    }
                }
                // Packs successes, the failure count, and the first two failure texts joined by a
                // space, or null if there were none. For example, 5 documents with 1 failure give
                // (4, 1, that failure's text).
                Triple(imported, failures.size, failures.take(2).joinToString(" ").ifBlank { null })
            }
            importing.value = 0
            // Zero successes reports that nothing was imported, even when there were failures. All
            // successes gives the plain count, and a mix gives the partial text with up to two
            // reasons.
            message.value = when {
                outcome.first == 0 -> ctx.getString(R.string.offline_import_none)
                outcome.second == 0 -> ctx.getString(R.string.offline_imported, outcome.first)
                else -> ctx.getString(R.string.offline_import_partial, outcome.first, outcome.second, outcome.third ?: "")
            }
            // Bumps rev so the playlist snapshot and the item list pick up the new media.
            rev++
        }
    }

    // Rebuilt only when rev changes, so each library change on this screen is followed by rev++.
    val playlist = remember(rev) { library.playlist() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
        Text(stringResource(R.string.offline_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.offline_intro),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        SectionTitle(stringResource(R.string.offline_screens))
        if (library.screens.isEmpty()) {
            Text(stringResource(R.string.offline_no_screens), style = MaterialTheme.typography.bodySmall)
        }
        library.screens.forEach { screen ->
            Card(Modifier.fillMaxWidth()) {
                // Each card gets its screen's current status plus the shared maps, message and
                // counter, so its actions act on the same state this screen reads.
                with(OfflineHomeCardContent(screen, ctx, statuses[screen.id], syncing, playlist, library, scope, phone, message, revState, statuses)) { invoke() }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { adding.value = true }) {
                Icon(UIcons.link, null, Modifier.padding(end = 6.dp).size(16.dp)); Text(stringResource(R.string.offline_add_screen))
            }
            // Enabled while at least one screen is not already pushing.
            OutlinedButton(
                enabled = library.screens.any { it.id !in syncing },
                onClick = {
                    library.screens.forEach { s ->
                        if (s.id !in syncing) {
                            // Each idle screen starts its own push coroutine, and syncScreen
                            // checks the busy map again before starting.
                            syncScreen(syncing, library, ctx, scope, phone, message, { rev++ }, statuses, s)
                        }
                    }
                },
            ) {
                Icon(UIcons.upload, null, Modifier.padding(end = 6.dp).size(16.dp))
                // The count in the label covers all screens, including any that are already
                // syncing.
                Text(stringResource(R.string.offline_send_all, library.screens.size))
            }
        }

        // Shows the playlist snapshot's item count and the library's media size in MB.
        SectionTitle(
            stringResource(R.string.offline_playlist_title, playlist.items.size, mb(library.mediaBytes())),
        )
        if (library.items.isEmpty()) {
            Text(stringResource(R.string.offline_playlist_empty), style = MaterialTheme.typography.bodySmall)
        }
        // The row for the first item disables moving up, and the row for the last item disables
        // moving down; each change bumps rev to refresh the list.
        library.items.forEachIndexed { i, item ->
            OfflineItemRow(
                item, first = i == 0, last = i == library.items.lastIndex,
                onMove = { to -> library.move(item.id, to); rev++ },
                onDuration = { sec -> library.setDuration(item.id, sec); rev++ },
                onRemove = { library.remove(item.id); rev++ },
            )
        }
        // Shown only when at least one item carries a sha256.
        if (library.items.any { it.sha256 != null }) {
            WifiMediaWarning(library.mediaBytes())
        }

        if (importing.value > 0) {
            Text(
                stringResource(R.string.offline_importing, importing.value),
                color = MaterialTheme.colorScheme.primary,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The document picker is limited to image and video types and allows several documents
            // at once.
            OutlinedButton(onClick = { picker.launch(arrayOf("image/*", "video/*")) }) {
                Icon(UIcons.image, null, Modifier.padding(end = 6.dp).size(16.dp)); Text(stringResource(R.string.offline_add_media))
            }
            OutlinedButton(onClick = { newNotice.value = true }) {
                Icon(UIcons.megaphone, null, Modifier.padding(end = 6.dp).size(16.dp)); Text(stringResource(R.string.offline_write))
            }
        }
        Text(
            stringResource(R.string.offline_rules),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        PrivacyLink()
    }

    // After pairing, the screen and key are stored and rev bumps. An immediate probe then fills in
    // the status without waiting for the next poll round.
    if (adding.value) AddOfflineScreenDialog(
        deviceName = phone,
        onAdd = { screen, key ->
            library.addScreen(screen, key)
            adding.value = false
            rev++
            scope.launch { probeScreen(statuses, phone, library, screen) }
        },
        onDismiss = { adding.value = false },
    )
    // Creating a notice stores it, bumps rev and closes the dialog; dismissing only closes it.
    if (newNotice.value) OfflineNoticeDialog(
        onCreate = { text, color, language, seconds ->
            library.addText(text, color, language, seconds)
            rev++
            newNotice.value = false
        },
        onDismiss = { newNotice.value = false },
    )
}

/**
 * Checks one screen's status once and maps the result the same way as the poll loop: reachable
 * with the playlist version, or unreachable with the ApiException message. The request runs on IO,
 * and the map write happens back in the caller's context.
 */
internal suspend fun probeScreen(
    statuses: MutableMap<String, ScreenStatus>,
    deviceName: String,
    library: OfflineLibrary,
    screen: OfflineScreen,
) {
    val result = withContext(Dispatchers.IO) {
        try {
            val playlist = clientFor(deviceName, library, screen).status().optJSONObject("playlist")
            ScreenStatus(reachable = true, version = playlist?.optString("version"))
        } catch (e: ApiException) {
            ScreenStatus(reachable = false, error = e.message)
        }
    }
    statuses[screen.id] = result
}

/**
 * Builds a client for one screen. The key is passed as a lambda, so it is read from the library
 * when the client asks for it. onPin writes a newly learned fingerprint back into the library's
 * entry for that screen.
 */
internal fun clientFor(deviceName: String, library: OfflineLibrary, screen: OfflineScreen): LocalClient =
    LocalClient(
        host = screen.host,
        port = screen.port,
        key = { library.key(screen.id)?.let(::LocalKey) },
        by = deviceName,
        // Prefer the fingerprint stored in the library over the one on the passed-in screen.
        pin = library.screens.firstOrNull { it.id == screen.id }?.certSha ?: screen.certSha,
        onPin = { fp -> library.updateScreen(screen.id) { it.copy(certSha = fp) } },
    )

/**
 * Starts a background push of the playlist to one screen. The playlist is captured before launch,
 * so markSynced records the version that was actually sent, even if items change during the push.
 * On success it sets a done message and calls bump; an ApiException sets a failure message. Either
 * way the busy entry is removed and the screen is re-probed.
 */
internal fun syncScreen(
    syncing: MutableMap<String, String>,
    library: OfflineLibrary,
    ctx: Context,
    scope: CoroutineScope,
    deviceName: String,
    message: MutableState<String?>,
    bump: () -> Unit,
    statuses: MutableMap<String, ScreenStatus>,
    screen: OfflineScreen,
) {
    // This check and the insert below run without any suspension between them, so a second call
    // for the same screen returns here.
    if (screen.id in syncing) return
    val playlist = library.playlist()
    syncing[screen.id] = ctx.getString(R.string.offline_sync_starting)
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                // Each progress report rewrites the screen's label, for example 3 of 7 files done.
                OfflineSync.push(clientFor(deviceName, library, screen), playlist, library::fileOf) { p ->
                    syncing[screen.id] = ctx.getString(R.string.offline_sync_progress, p.filesDone, p.filesTotal)
                }
            }
            // Records the captured snapshot's version, not the library's current one.
            library.markSynced(screen.id, playlist.version)
            message.value = ctx.getString(R.string.offline_sync_done, screen.name)
            bump()
        } catch (e: ApiException) {
            message.value = ctx.getString(R.string.offline_sync_failed, screen.name, e.message.orEmpty())
        } finally {
            syncing.remove(screen.id)
            // The probe runs after failures too, so the card shows fresh reachability.
            probeScreen(statuses, deviceName, library, screen)
        }
    }
}

/**
 * Converts bytes to megabytes with one decimal using 1024 × 1024; 5,242,880 bytes gives 5.0. The
 * format follows the default locale, so the decimal mark may be a comma.
 */
private fun mb(bytes: Long) = "%.1f".format(bytes / (1024.0 * 1024.0))

/**
 * Shows one playlist entry: a kind icon, the title, a size or notice label and a remove button,
 * then the time control and move buttons. Any kind other than image or video is shown as a text
 * notice.
 */
@Composable
private fun OfflineItemRow(
    item: OfflineItem,
    first: Boolean,
    last: Boolean,
    onMove: (Int) -> Unit,
    onDuration: (Int) -> Unit,
    onRemove: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    when (item.kind) {
                        "image" -> UIcons.image
                        "video" -> UIcons.video
                        else -> UIcons.text
                    },
                    null,
                    Modifier.padding(end = 10.dp).size(20.dp),
                )
                Column(Modifier.weight(1f)) {
                    Text(item.title, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    val meta = when (item.kind) {
                        "video" -> stringResource(R.string.offline_video_size, mb(item.sizeBytes))
                        "image" -> stringResource(R.string.offline_photo_size, mb(item.sizeBytes))
                        else -> stringResource(R.string.offline_notice)
                    }
                    Text(
                        meta,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                KitIconButton(
                    UIcons.close,
                    stringResource(R.string.kit_remove_item, item.title),
                    KitTone.Neutral,
                    onRemove,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Videos show their length read-only; other items get a stepper that reports the
                // new seconds through onDuration.
                if (item.kind != "video") {
                    SecondsStepper(item.durationSec, onDuration)
                } else {
                    VideoLength(item.durationSec, Modifier.padding(start = 2.dp))
                }
                // The weighted spacer pushes the move buttons to the end of the row.
                Box(Modifier.weight(1f))
                KitMoveButtons(!first, !last, onMove)
            }
        }
    }
}

/** Pairs a screen by scanning its QR code or by typing its address and pairing code. */
@Composable
private fun AddOfflineScreenDialog(
    deviceName: String,
    onAdd: (OfflineScreen, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val address = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val invite = remember { mutableStateOf<PairInvite?>(null) }
    // Resolved during composition because the scan callback and the pair button read them outside
    // composition, where stringResource can't be called.
    val notPairCode = stringResource(R.string.offline_not_pair_code)
    val badAddress = stringResource(R.string.offline_bad_address)
    // A cancelled scan gives null contents and changes nothing; text that PairInvite can't parse
    // only sets the error.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { raw ->
            when (val parsed = PairInvite.parse(raw)) {
                null -> error.value = notPairCode
                else -> {
                    // Writes host:port into the same field a user would type in, so both paths
                    // feed the pair button the same way.
                    address.value = "${parsed.host}:${parsed.port}"
                    invite.value = parsed
                    pin.value = parsed.pin
                    // A name the user already typed is kept.
                    if (name.value.isBlank()) name.value = parsed.name
                    error.value = null
                }
            }
        }
    }
    // Tapping outside is ignored while a pairing request is busy.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            OfflinePairButton(badAddress, scope, deviceName, onAdd, busy, pin, address, error, invite, name).Content()
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy.value) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.offline_add_screen)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.offline_add_hint), style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = {
                    scanLauncher.launch(
                        ScanOptions().apply {
                            // Scans only QR codes, with no prompt text and no beep, and lets
                            // rotation follow the device.
                            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            setPrompt("")
                            setBeepEnabled(false)
                            setOrientationLocked(false)
                        },
                    )
                }) { Text(stringResource(R.string.pair_scan)) }
                // Input is trimmed as it is typed, so leading and trailing spaces never reach the
                // field.
                OutlinedTextField(value = address.value, onValueChange = { address.value = it.trim() }, label = { Text(stringResource(R.string.offline_address_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                // Keeps only digits, at most six; a scanned invite sets pin directly, without this
                // filter.
                OutlinedTextField(value = pin.value, onValueChange = { pin.value = it.filter { ch -> ch.isDigit() }.take(6) }, label = { Text(stringResource(R.string.offline_pin_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                // Limits the name to 60 characters.
                OutlinedTextField(value = name.value, onValueChange = { name.value = it.take(60) }, label = { Text(stringResource(R.string.offline_name_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * Collects a text notice: a body of up to 2000 characters, a language code, one of
 * announcementColors and a display time from DURATIONS. Create stays disabled while the text is
 * blank, and the chosen values go to onCreate unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun OfflineNoticeDialog(
    onCreate: (text: String, color: String, language: String, seconds: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val text = remember { mutableStateOf("") }
    // Defaults are the first color, language "en" and 15 seconds.
    val color = remember { mutableStateOf(announcementColors.first()) }
    val language = remember { mutableStateOf("en") }
    val seconds = remember { mutableIntStateOf(15) }
    val menuOpen = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onCreate(text.value, color.value, language.value, seconds.intValue) }, enabled = text.value.isNotBlank()) { Text(stringResource(R.string.create)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.offline_write)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it.take(2000) },
                    label = { Text(stringResource(R.string.content_text_label)) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
                ExposedDropdownMenuBox(expanded = menuOpen.value, onExpandedChange = { menuOpen.value = it }) {
                    // The read-only field acts as the dropdown anchor; menuAnchor positions the
                    // menu against it.
                    OutlinedTextField(
                        value = language.value,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text(stringResource(R.string.language)) },
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                    )
                    ExposedDropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        // Lists only the codes, in OfflineLanguages order.
                        OfflineLanguages.map { it.code }.forEach { code ->
                            DropdownMenuItem(
                                text = { Text(code) },
                                onClick = { language.value = code; menuOpen.value = false },
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // One circular swatch per color, with Color.Black passed to parseHex as the
                    // fallback; the selected swatch gets a 3 dp border instead of 1 dp.
                    announcementColors.forEach { hex ->
                        Box(
                            Modifier.size(30.dp).clip(CircleShape).background(parseHex(hex, Color.Black))
                                .border(if (hex == color.value) 3.dp else 1.dp, MaterialTheme.colorScheme.primary, CircleShape)
                                .clickable { color.value = hex },
                        )
                    }
                }
                Text(stringResource(R.string.offline_time_on_screen), style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per duration, and only the chip matching seconds is selected.
                    DURATIONS.forEach { option ->
                        FilterChip(selected = seconds.intValue == option, onClick = { seconds.intValue = option }, label = { Text(stringResource(R.string.offline_seconds, option)) })
                    }
                }
            }
        },
    )
}
