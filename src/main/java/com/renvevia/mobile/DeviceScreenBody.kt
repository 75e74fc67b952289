/*
 * Builds the detail page of one loaded screen device as a run of sibling sections (header, origin,
 * now playing, override, publishing, today's agenda, manage actions, diagnostics, location,
 * hardware, camera and guest cast). It has no layout of its own, so the caller's container
 * arranges them. Buttons only store a string key in the caller-owned dialog state, and the single
 * `when` at the end shows the dialog for that key; each dialog's dismiss sets it back to null.
 * Most writes run through `session.run` on the caller's scope and then reload the `device` loader
 * so the page recomposes with fresh data, while scheduling instead bumps the agenda counter.
 * `session.canEdit`, `session.canManage`, `d.isBrowserPlayer` and the camera capability decide
 * which sections appear.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.MediaAsset
import com.renvevia.shared.Playlist
import com.renvevia.shared.Timeline
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

// The body of one screen's detail page once the device has loaded. The open
// dialog and the agenda change counter are owned by `DeviceScreen`.
@Composable
internal fun DeviceScreenBody(
    d: DeviceResponse,
    session: Session,
    agenda: Loader<Timeline>,
    playlists: Loader<List<Playlist>?>,
    zone: ZoneId,
    scope: CoroutineScope,
    msgDownloadNow: String,
    msgSyncAsked: String,
    device: Loader<DeviceResponse>,
    media: Loader<List<MediaAsset>?>,
    msgPublished: String,
    onBack: () -> Unit,
    msgSent: String,
    dialogState: MutableState<String?>,
    agendaChangesState: MutableState<Int>,
) {
    // Delegating to the passed-in states means reads and writes go to the caller's objects, so a
    // dialog key set here lasts as long as the caller keeps that state, not just this body.
    var openDialog by dialogState
    var agendaChanges by agendaChangesState

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TvStatusIcon(d.status)
        Text(d.name, style = MaterialTheme.typography.headlineSmall)
    }
    // Null parts are dropped before joining, so a browser player whose `Format.ago` gives null
    // shows only its status. The app version is never shown for browser players.
    Text(
        listOfNotNull(
            d.status,
            Format.ago(d.lastSeenAt)?.let { "seen $it" },
            d.appVersion?.takeUnless { d.isBrowserPlayer }?.let { "app $it" },
        ).joinToString(" · "),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // The chip names the model when `capabilities.model` is present and uses the plain label
    // otherwise, including when `capabilities` is null.
    if (d.isBrowserPlayer) {
        Box(Modifier.padding(top = 6.dp).testTag("device-player-type")) {
            Chip(
                d.capabilities?.model?.let { stringResource(R.string.device_browser_player, it) }
                    ?: stringResource(R.string.device_browser_player_plain),
                KitDaylight.tonal,
            )
        }
    }

    // Where the screen was paired from.
    d.origin?.let { origin ->
        Column(Modifier.padding(top = 6.dp).testTag("device-origin")) {
            // A missing `what` falls back to the generic browser label, so the line always has a
            // first part; a null `os` or `screen` is simply left out.
            Text(
                stringResource(
                    R.string.device_origin_opened,
                    listOfNotNull(
                        origin.what ?: stringResource(R.string.pair_preview_browser),
                        origin.os,
                        origin.screen,
                    ).joinToString(" · "),
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // An empty place from `Format.originWhere` becomes null so it is dropped like a
            // missing `shortId`. With both absent, `from` is the empty string.
            val from = listOfNotNull(
                Format.originWhere(origin).ifEmpty { null }?.let { stringResource(R.string.device_origin_from, it) },
                origin.shortId?.let { stringResource(R.string.device_origin_browser, it) },
            ).joinToString(" · ")
            // Skips the second line when neither a place nor a short id is known, rather than
            // drawing an empty text.
            if (from.isNotEmpty()) {
                Text(
                    from,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    SectionTitle(stringResource(R.string.device_now_playing))
    Card(Modifier.fillMaxWidth()) {
        // Gets the `device` loader so it can refresh the page after its own actions.
        DeviceNowPlaying(d, session, scope, device, zone)
    }

    // The extra card appears only when the device reports a local override; a null `local` or
    // `override` hides it.
    d.local?.override?.let { override ->
        Card(Modifier.fillMaxWidth().padding(top = 8.dp)) {
            DeviceScreenCardContent(override, session, scope, msgSent, d, device, zone)
        }
    }

    if (session.canEdit) {
        SectionTitle(stringResource(R.string.device_publish))
        // The key strings set here and below must match the cases in the final `when`, or nothing
        // opens.
        Button(onClick = { openDialog = "send" }, modifier = Modifier.testTag("send-to-screen")) {
            Text(stringResource(R.string.send_to_screen))
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { openDialog = "media" }) {
                Text(stringResource(R.string.device_publish_media))
            }
            OutlinedButton(onClick = { openDialog = "playlist" }) {
                Text(stringResource(R.string.device_publish_playlist))
            }
        }
        Text(
            stringResource(R.string.device_publish_hint),
            Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    SectionTitle(stringResource(R.string.schedule_today_on_screen))
    // `Loaded` draws the timeline only once `agenda` has data. Creating a schedule bumps
    // `agendaChanges`, which the owning screen uses for the agenda.
    Loaded(agenda) { timeline -> Agenda(timeline, zone) }
    if (session.canEdit) {
        OutlinedButton(onClick = { openDialog = "schedule" }) {
            Text(stringResource(R.string.schedules_new))
        }
    }

    if (session.canManage) {
        // Null when playlists have not loaded, when no fallback id is set, or when no loaded
        // playlist has that id; each case shows the account-default label.
        val fallback = playlists.data?.firstOrNull { it.id == d.fallbackPlaylistId }?.name
        SectionTitle(stringResource(R.string.device_default_playlist))
        Row2(
            { Text(fallback ?: "— account default —") },
            { OutlinedButton(onClick = { openDialog = "fallback" }) { Text(stringResource(R.string.device_fallback_pick)) } },
        )

        if (d.isBrowserPlayer) {
            SectionTitle(stringResource(R.string.display_title))
            // Both labels are resolved here because `stringResource` can only be called from
            // composable code, then passed down as plain strings.
            val enterFullscreen = stringResource(R.string.display_set_fullscreen)
            val leaveFullscreen = stringResource(R.string.display_set_window)
            Card(Modifier.fillMaxWidth()) {
                DisplayModeCard(d, session, scope, leaveFullscreen, enterFullscreen, device)
            }
        }

        SectionTitle(stringResource(R.string.device_remote))
        // Gets `msgSent` for the commands it sends.
        DeviceCommandsCard(session, scope, d, msgSent)

        SectionTitle(stringResource(R.string.device_this_screen))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            KitTextButton(
                UIcons.edit,
                stringResource(R.string.device_rename),
                tone = KitTone.Edit,
                onClick = { openDialog = "rename" },
            )
            KitTextButton(
                UIcons.tvRemove,
                stringResource(R.string.device_unpair),
                tone = KitTone.Danger,
                onClick = { openDialog = "unpair" },
            )
        }
    }

    // Diagnostics, below the manage actions.
    HorizontalDivider(Modifier.padding(top = 24.dp, bottom = 4.dp))

    SectionTitle(stringResource(R.string.support_title))
    SupportCard(d.support)

    SectionTitle(stringResource(R.string.sync_title))
    // The callback's flag picks the message: false sends `msgSyncAsked`, true sends
    // `msgDownloadNow`; the same flag goes to `syncDeviceAndReload`.
    OfflineCard(d, zone, session.canEdit) { downloadNow ->
        session.run(scope, if (!downloadNow) msgSyncAsked else msgDownloadNow) {
            syncDeviceAndReload(session, d, downloadNow, device)
        }
    }

    SectionTitle(stringResource(R.string.location_title))
    Card(Modifier.fillMaxWidth()) {
        // Its place button opens the shared "place" dialog instead of a dialog of its own.
        DeviceLocation(d, session, scope, device, onSetPlace = { openDialog = "place" })
    }

    SectionTitle(stringResource(R.string.hw_title))
    // Hardware details stay collapsed until asked for.
    var hwOpen by remember { mutableStateOf(false) }
    // `hwOpen` lives in `remember`, not in the caller's state, so it resets to collapsed once this
    // body leaves composition.
    if (hwOpen) HardwareCard(d.capabilities, d.health)
    TextButton(onClick = { hwOpen = !hwOpen }) {
        Text(stringResource(if (hwOpen) R.string.hide else R.string.hw_show))
    }

    // Audience camera — only for camera-equipped players.
    if (session.canManage && (d.capabilities?.hasCamera == true)) {
        // Resolved in composition, like the fullscreen labels, and passed down as plain strings.
        val audienceOn = stringResource(R.string.audience_on)
        val audienceOff = stringResource(R.string.audience_off)
        Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            DeviceAudienceContent(d, session, scope, audienceOn, audienceOff, device)
        }
    }

    // Guest Cast — not offered on browser players.
    if (session.canManage && !d.isBrowserPlayer) {
        // Resolved here for the same reason as the audience labels.
        val guestCastOn = stringResource(R.string.guest_cast_on)
        val guestCastOff = stringResource(R.string.guest_cast_off)
        Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            GuestCastCard(d, session, scope, guestCastOn, guestCastOff, device)
        }
    }

    // A null or unknown key shows no dialog. In "send" the publish call goes in without
    // `session.run`, with a separate reload callback. "schedule" targets only this device and
    // bumps `agendaChanges` on success. In "fallback" a leading null entry stands for the account
    // default, so that list always has at least one entry even before playlists load.
    when (openDialog) {
        "send" -> SendToScreenDialog(
            d.name,
            { assetId, minutes -> publishMediaSelection(session, d, assetId, minutes) },
            { openDialog = null },
            { device.reload() },
        )
        "schedule" -> ScheduleSheet(
            set = setOf(d.id),
            onDismiss = { openDialog = null },
            onCreated = { agendaChanges++ },
        )
        "media" -> PickerDialog(
            stringResource(R.string.device_publish_media),
            media.data ?: emptyList(),
            { "${it.title} (${it.kind})" },
            stringResource(R.string.content_empty),
            { m ->
                session.run(scope, msgPublished) {
                    // `msgPublished` goes to `session.run` along with the publish-and-reload work
                    // for the chosen media asset.
                    publishMediaAndReload(session, d, m, device)
                }
            },
            { openDialog = null },
        )
        "playlist" -> PickerDialog(
            stringResource(R.string.device_publish_playlist),
            playlists.data ?: emptyList(),
            { it.name },
            stringResource(R.string.playlists_empty),
            { p ->
                session.run(scope, msgPublished) {
                    // Same flow as the media picker, but publishes the chosen playlist.
                    publishPlaylistAndReload(session, d, p, device)
                }
            },
            { openDialog = null },
        )
        "fallback" -> PickerDialog(
            stringResource(R.string.device_default_playlist),
            listOf(null) + (playlists.data ?: emptyList()),
            { it?.name ?: "— account default —" },
            "",
            { p ->
                session.run(scope) { updateDeviceWithPlaylist(session, d, p, device) }
            },
            { openDialog = null },
        )
        "rename" -> TextFieldDialog(
            stringResource(R.string.device_rename),
            stringResource(R.string.pair_name),
            d.name,
            stringResource(R.string.save),
            onConfirm = { n ->
                session.run(scope) {
                    // Only the name is passed, so other device fields are not part of this
                    // request.
                    session.api.updateDevice(session.token, d.id, name = n)
                    // Runs after the update returns, so the reloaded device already carries the
                    // new name; if the update throws, no reload happens.
                    device.reload()
                }
            },
            onDismiss = { openDialog = null },
        )
        "place" -> TextFieldDialog(
            stringResource(R.string.location_dialog),
            stringResource(R.string.location_label),
            d.place ?: "",
            stringResource(R.string.save),
            onConfirm = { p ->
                session.run(scope) {
                    // Only `place` is sent; an empty text box sends an empty string.
                    session.api.updateDevice(session.token, d.id, place = p)
                    // Reloads so the location card shows the saved place.
                    device.reload()
                }
            },
            onDismiss = { openDialog = null },
        )
        "unpair" -> ConfirmDialog(
            stringResource(R.string.device_unpair_title, d.name),
            stringResource(R.string.device_unpair_desc),
            stringResource(R.string.device_unpair),
            {
                // `onBack` runs only after `unpair` returns. If the call throws, the page
                // stays open. The device is not reloaded because it is no longer paired.
                session.run(scope) {
                    // This runs inside `session.run`, so a failure is handled there and the
                    // following `onBack` is not reached.
                    session.api.unpair(session.token, d.id)
                    onBack()
                }
            },
            { openDialog = null },
            UIcons.tvRemove,
            item = { Text(d.name) },
        )
    }
}
