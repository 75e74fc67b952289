/*
 * Builds one screen's detail page, plus three cards for feature support, offline readiness and
 * hardware. DeviceScreen starts four loaders from the session's API and resolves its message
 * strings first. Once the device loads, it hands the loaders, strings, scope, a dialog slot and an
 * agenda counter to DeviceScreenBody. SupportCard splits features by status. OfflineCard sends
 * both sync buttons through one callback. HardwareCard prints only the fields the player reported.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.DeviceCapabilities
import com.renvevia.shared.DeviceHealth
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.Feature
import com.renvevia.shared.MediaAsset
import com.renvevia.shared.Playlist
import java.time.ZoneId

/** One screen's page: the device, today's agenda on it, and what can be published to it. */
@Composable
fun DeviceScreen(deviceId: String, onBack: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val zone = rememberZone()
    // The name of the open dialog, or null when none is open. The state object, not its value,
    // goes to DeviceScreenBody so the body can write to it.
    val dialogState = remember { mutableStateOf<String?>(null) }
    // Plain counter starting at 0. Its current value is one of the agenda loader's keys.
    val agendaChangesState = remember { mutableStateOf(0) }
    // The device is loaded with the session token and keyed on deviceId.
    val device = rememberLoader(deviceId) { session.api.device(session.token, deviceId) }
    // A new schedule bumps the counter, which gives a fresh agenda.
    val agenda = rememberLoader(deviceId, agendaChangesState.value) { session.api.timeline(session.token, deviceId) }
    // Playlists and media take no deviceId or keys: they are account-wide lists, and the type is
    // given explicitly as nullable.
    val playlists = rememberLoader<List<Playlist>?> { session.api.playlists(session.token) }
    // Only media with the "approved" filter are fetched.
    val media = rememberLoader<List<MediaAsset>?> { session.api.listMedia(session.token, "approved") }
    // stringResource is composable, so these messages are resolved here during composition. They
    // are passed down as plain strings that non-composable callbacks can use.
    val msgDownloadNow = stringResource(R.string.sync_download_now_asked)
    val msgSyncAsked = stringResource(R.string.sync_asked)
    val msgPublished = stringResource(R.string.device_published)
    val msgSent = stringResource(R.string.device_command_sent)
    // Padding comes after verticalScroll, so it sits inside the scrolled content and moves with
    // it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
        // The body draws only after the device loads. It gets the loaded value d and also the
        // device loader itself, alongside loaders whose data may still be pending.
        Loaded(device) { d ->
            DeviceScreenBody(
                d, session, agenda, playlists, zone, scope, msgDownloadNow, msgSyncAsked, device, media,
                msgPublished, onBack, msgSent, dialogState, agendaChangesState,
            )
        }
    }
}

/** What the screen reports it can play: problems always, the rest on request. */
@Composable
internal fun SupportCard(features: List<Feature>) {
    // Starts collapsed and is local to this card.
    val open = remember { mutableStateOf(false) }
    // Any status other than Feature.OK counts as an issue, including statuses this code does not
    // name.
    val issues = features.filter { it.status != Feature.OK }
    val fine = features.filter { it.status == Feature.OK }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(
                stringResource(
                    when {
                        // Order matters: an empty list also has no issues, so it must be caught as
                        // unknown before issues.isEmpty() would call it all ready.
                        features.isEmpty() -> R.string.support_unknown
                        issues.isEmpty() -> R.string.support_all_ready
                        else -> R.string.support_some
                    },
                ),
            )
            (if (open.value) issues + fine else issues).forEach {
                // Colour follows status, so OK rows only appear muted, in the expanded view, and
                // every other row uses the error colour.
                Text(
                    "${it.name}: ${it.reason}",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (it.status == Feature.OK) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                )
            }
            // The toggle is hidden when the list is empty. Its label is built from both lists and
            // the open flag.
            if (features.isNotEmpty()) TextButton(onClick = { open.value = !open.value }) { SupportCardLabel(issues, fine, open) }
        }
    }
}

/** How ready the screen is to play on without internet, with the sync buttons for editors. */
@Composable
internal fun OfflineCard(d: DeviceResponse, zone: ZoneId, canEdit: Boolean, onSync: (downloadNow: Boolean) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(Format.syncSummary(d.sync, zone))
            // A null result from readinessLine draws no readiness row.
            Format.readinessLine(d.readiness, zone)?.let {
                Text(it.text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The error line needs both a sync object and an error on it.
            d.sync?.error?.let { Text(stringResource(R.string.sync_error, it), color = MaterialTheme.colorScheme.error) }
            // Without edit rights the card is read-only: summary, readiness and error only.
            if (canEdit) {
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons call the same onSync. false asks for a sync, and true asks for
                    // an immediate download.
                    OutlinedButton(onClick = { onSync(false) }) { Text(stringResource(R.string.sync_now)) }
                    OutlinedButton(onClick = { onSync(true) }) { Text(stringResource(R.string.sync_download_now)) }
                }
            }
        }
    }
}

/** The player's hardware and health, as it last reported them. */
@Composable
internal fun HardwareCard(c: DeviceCapabilities?, h: DeviceHealth?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The unknown text appears only when both are null. If just one is present, only its
            // section shows.
            if (c == null && h == null) Text(stringResource(R.string.hw_unknown))
            c?.let {
                // listOfNotNull drops missing fields. os wins over android, which is used only
                // when os is null.
                listOfNotNull(it.model, it.os ?: it.android, it.soc, it.display).forEach { line -> Text(line) }
                // A ramMb of 0 or less hides the whole RAM and cores line, cpuCores included.
                if (it.ramMb > 0) Text("${Format.megabytes(it.ramMb.toLong())} RAM · ${it.cpuCores} cores")
                if (it.hasCamera) Chip(stringResource(R.string.hw_camera_chip))
            }
            h?.let {
                // Storage is given as free over total, followed by the network value as reported.
                Text("${Format.megabytes(it.storageFreeMb)} free of ${Format.megabytes(it.storageTotalMb)} · ${it.network}")
            }
        }
    }
}
