/*
 * Renders the lightweight chat screen: it polls the server for chat media, shows it alongside this
 * user's queued uploads from SendQueue, and lets editors add media, show an asset on TVs, or
 * delete it with an undo. LiteChat owns the screen state, and each MediaBubble calls back into it
 * to open ShowOnTv or the delete confirmation. hide removes a row locally before HideAction runs
 * in LiteState's scope. ShowOnTv walks a queue of TV ids, sending to the head and pausing on a
 * loop conflict until the user answers. The top-level sendNext and confirmTargets walk a similar
 * queue through MutableState holders and the read and write helpers.
 */
package com.renvevia.mobile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.renvevia.shared.ApiException
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.MediaAsset
import com.renvevia.shared.TvLoop
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Page size for chat media: the first fetch asks for 30 assets, and each "load earlier" tap asks
 * for 30 more, up to the request cap of 500 set in the polling loop.
 */
private const val PAGE = 30

/**
 * Lays out the banners, the message list or an empty hint, and the composer for editors, then
 * overlays the show and delete dialogs when their state is set. The state object is shared, so
 * bumping chatGeneration or reading tvs and loops ties this screen to whatever else updates
 * LiteState.
 */
@Composable
fun LiteChat(state: LiteState, push: (LiteRoute) -> Unit, openFull: (Route) -> Unit) {
    val s = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The id picks out this user's queued sends and hides the "by" line on the user's own assets.
    val userId = s.store?.getString("user_id") ?: ""
    // landed is also a key of the polling effect, so each change in it restarts polling and
    // refetches the chat at once.
    val queue by SendQueue.items.collectAsState()
    val landed by SendQueue.landed.collectAsState()
    val needsSignIn by SendQueue.needsSignIn.collectAsState()
    // Newest queued sends first.
    val pending = SendQueue.forOwner(queue, userId).sortedByDescending { it.createdAt }

    // Null means no page has arrived yet, which the when below keeps apart from an empty chat.
    var items by remember { mutableStateOf<List<MediaAsset>?>(null) }
    // The number of assets requested; the load-earlier button raises it by PAGE, which restarts
    // polling with the larger limit.
    var shown by remember { mutableIntStateOf(PAGE) }
    // True when the server filled the request, for example 30 asked and 30 returned; 12 returned
    // means the start of the chat was reached. Once shown passes 500 the capped page can never
    // reach shown, so the button goes away.
    var hasMore by remember { mutableStateOf(false) }
    // Holds the last fetch failure and is cleared by the next success; it is only drawn while no
    // list has loaded.
    var error by remember { mutableStateOf<String?>(null) }
    // Deleted assets leave the list at once and come back only if the delete is undone.
    val hidden = remember { mutableStateListOf<String>() }
    // The asset whose show-on-TV dialog is open; ShowOnTv's onDone sets it back to null.
    var showing by remember { mutableStateOf<MediaAsset?>(null) }
    // The asset awaiting deletion, paired with the names of the TVs that currently have it.
    var confirmDelete by remember { mutableStateOf<Pair<MediaAsset, List<String>>?>(null) }

    // Poll the chat every 10 s; restarts when an upload lands, the chat changes or more is shown.
    LaunchedEffect(landed, state.chatGeneration, shown) {
        // The loop runs until the effect is cancelled by a key change or by leaving composition;
        // the delay is where that cancellation takes effect.
        while (true) {
            try {
                val page = s.api.chatMedia(s.token, limit = shown.coerceAtMost(500))
                // Sample assets are dropped from the list, but hasMore counts the unfiltered page,
                // so samples still fill up the requested page.
                items = page.filter { !it.sample }
                hasMore = page.size >= shown
                error = null
            } catch (e: ApiException) {
                // Any policy is handed on first; an unauthorized reply then signs the user out
                // instead of showing an error.
                e.policy?.let { s.onPolicy(it) }
                if (e.isUnauthorized) s.onSignedOut() else error = e.message
            }
            delay(10_000)
        }
    }

    // Up to 10 items can be picked, and each URI is staged in its own coroutine, so one refused
    // file doesn't stop the others.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
        for (uri in uris) addToQueue(context, scope, s, uri, userId)
    }
    val camera = rememberCamera { addToQueue(context, scope, s, it, userId) }

    Column(Modifier.fillMaxSize()) {
        if (!s.canEdit) Banner(stringResource(R.string.lite_viewer))
        // A SendQueue sign-in problem shows a banner whose action signs the user out.
        if (needsSignIn) {
            Banner(
                stringResource(R.string.lite_sign_in_again),
                stringResource(R.string.sign_out),
            ) { s.onSignedOut() }
        }
        val tvs = state.tvs
        val list = items
        Box(Modifier.weight(1f)) {
            when {
                // Retry bumps chatGeneration, a key of the polling effect, which restarts the
                // fetch without waiting for the 10 s delay.
                list == null && error != null ->
                    EmptyHint(error!!, stringResource(R.string.retry)) { state.chatGeneration++ }
                // The first page is still loading, so nothing is drawn.
                list == null -> {}
                // A null tvs means the TVs aren't known yet; the connect card appears only when
                // TVs loaded as none and there are no assets and no queued sends.
                tvs != null && tvs.isEmpty() && list.isEmpty() && pending.isEmpty() ->
                    ConnectTvCard(s.canManage) { push(LiteRoute.AddTv) }
                list.isEmpty() && pending.isEmpty() -> Column(Modifier.padding(24.dp)) {
                    Text(
                        stringResource(R.string.lite_empty_chat),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    reverseLayout = true,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // With reverseLayout the first items sit at the bottom, so queued sends appear
                    // nearest the composer, newest first, and the chat list continues upward above
                    // them.
                    items(pending) { send -> QueuedBubble(send) }
                    // Rows whose ids are in hidden are left out, which is what makes a delete
                    // vanish before the server is told.
                    items(list.filter { it.id !in hidden }) { asset ->
                        MediaBubble(
                            asset = asset,
                            state = state,
                            mineId = userId,
                            onShow = { showing = asset },
                            onDelete = {
                                confirmDelete = asset to state.tvsWith(asset.id).map { it.name }
                            },
                        )
                    }
                    // Emitted last, so in the reversed list this button sits at the top, above the
                    // oldest loaded asset.
                    if (hasMore) item {
                        TextButton(onClick = { shown += PAGE }) {
                            Text(stringResource(R.string.lite_load_earlier))
                        }
                    }
                }
            }
        }
        // Only editors get the composer; viewers see the viewer banner instead.
        if (s.canEdit) {
            Composer(
                {
                    picker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                    )
                },
                camera,
                { push(LiteRoute.Notice()) },
            )
        }
    }

    showing?.let { ShowOnTv(it, state) { showing = null } }

    confirmDelete?.let { (m, usedOn) ->
        // Hidden at once; the server delete waits out the undo offer.
        val delete = { hide(hidden, m, state, s, context) }
        // No TV uses the asset, so it is deleted without a dialog. confirmDelete is cleared first
        // so the next recomposition doesn't take this branch again.
        if (usedOn.isEmpty()) {
            confirmDelete = null
            delete()
        } else {
            ConfirmDialog(
                stringResource(R.string.lite_delete_title),
                stringResource(R.string.lite_delete_used, usedOn.joinToString(", ") { "'$it'" }),
                stringResource(R.string.lite_delete_everywhere),
                { delete() },
                { confirmDelete = null },
                UIcons.delete,
                item = {
                    ConfirmItem(m.title, kindLabel(m.kind)) {
                        // An untitled asset falls back to the last path segment of its URL, for
                        // example ".../media/beach.jpg" gives "beach.jpg"; a null URL gives an
                        // empty line.
                        Text(m.title.ifEmpty { m.url.orEmpty().substringAfterLast('/') }, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                },
            )
        }
    }
}



/**
 * Bottom bar with two icon buttons for the media picker and the camera; the weighted spacer pushes
 * the notice button to the right edge, and its test tag lets UI tests find it.
 */
@Composable
private fun Composer(
    onPick: () -> Unit,
    onCamera: () -> Unit,
    onNotice: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onPick) {
            Icon(UIcons.photos, stringResource(R.string.lite_send_media))
        }
        IconButton(onClick = onCamera) {
            Icon(UIcons.camera, stringResource(R.string.lite_take_photo))
        }
        Spacer(Modifier.weight(1f))
        OutlinedButton(
            onNotice,
            Modifier.semantics { testTag = "lite:composer:craft" },
        ) { Text(stringResource(R.string.lite_write_notice)) }
    }
}

/** Wrapping row of secondary actions. */
@Composable
private fun ActorActions(content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/**
 * Thin getters and setters over Compose state holders, used by the top-level send helpers further
 * down that take MutableState parameters; reading through them inside composition still registers
 * the read for recomposition.
 */
private fun readAssets(state: MutableState<List<MediaAsset>>) = state.value

private fun readCount(state: MutableIntState) = state.intValue

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>) = state.value

private fun readAsset(state: MutableState<MediaAsset?>) = state.value

private fun readPending(state: MutableState<Pair<MediaAsset, List<String>>?>) = state.value


/** Hides the asset right away and finishes the removal in the background. */
private fun hide(
    hidden: SnapshotStateList<String>,
    asset: MediaAsset,
    lite: LiteState,
    session: Session,
    context: Context,
): Job {
    // Added before the launch so the row leaves the list at once, without waiting for HideAction
    // to complete.
    hidden.add(asset.id)
    // The coroutine runs in LiteState's scope rather than LiteChat's rememberCoroutineScope, so
    // leaving this composable does not cancel it. HideAction is built, then invoked with this
    // coroutine's scope, and the returned Job lets a caller follow or cancel it.
    return lite.scope.launch {
        HideAction(session, context, asset, hidden, lite)(this)
    }
}

/** The undoable deletion. True when the undo action is taken within 8 seconds. */
suspend fun undone(
    s: Session,
    message: String,
    undo: String,
): Boolean = withTimeoutOrNull(LiteRules.UNDO_MS) {
    // The snackbar has an indefinite duration, so only withTimeoutOrNull ends the wait after
    // LiteRules.UNDO_MS; cancelling showSnackbar removes the snackbar. A timeout yields null, and
    // both that and a plain dismissal become false.
    val answer = s.snackbar.showSnackbar(
        message = message,
        actionLabel = undo,
        duration = SnackbarDuration.Indefinite,
    )
    answer == SnackbarResult.ActionPerformed
} ?: false

/** Stages a picked or captured media file, surfacing a refusal reason to the snackbar. */
private fun addToQueue(
    context: Context,
    scope: CoroutineScope,
    session: Session,
    uri: Uri,
    macName: String,
) {
    // The coroutine runs in the caller's scope. A RefusedFile shows its own message, or the
    // generic send-failed text if it has none, and any other failure shows the unreadable-file
    // text. macName receives whatever owner id the caller passes, which LiteChat supplies as
    // userId.
    scope.launch {
        try {
            SendQueue.add(context, uri, macName)
        } catch (refused: RefusedFile) {
            session.snackbar.showSnackbar(refused.message ?: context.getString(R.string.lite_send_failed))
        } catch (_: Exception) {
            session.snackbar.showSnackbar(
                context.getString(R.string.lite_refused_unreadable),
            )
        }
    }
}

/** Returns a launcher kicking off a camera capture staged on success, asking for the camera permission first. */
@Composable
private fun rememberCamera(onCaptured: (Uri) -> Unit): () -> Unit {
    val context = LocalContext.current
    // TakePicture reports only success or failure, so the target URI is kept here between
    // launching the camera and getting its result.
    val pending = remember { mutableStateOf<Uri?>(null) }
    val captureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        val uri = pending.value
        // Only a successful capture is staged; the held URI is cleared in both cases.
        if (ok && uri != null) onCaptured(uri)
        writeUri(pending, null)
    }
    val capture: () -> Unit = remember(context, captureLauncher) {
        {
            // mkdirs has no effect when the folder already exists. Each capture writes a new file
            // named after the current time in milliseconds.
            val cacheDir = File(context.cacheDir, "camera")
            cacheDir.mkdirs()
            val file = File(cacheDir, "photo-${System.currentTimeMillis()}.jpg")
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
            // The URI is stored before launching, so the result callback finds it.
            writeUri(pending, uri)
            captureLauncher.launch(uri)
        }
    }
    // A denied permission ends the attempt silently; a grant goes straight on to the capture.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) capture()
    }
    // The permission is checked on every tap, so a permission revoked in settings leads to a new
    // request rather than a failed capture.
    return remember(context, capture, permissionLauncher) {
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                capture()
            } else {
                permissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }
}

/**
 * Warning strip; the action button appears only when both the label and the handler are given.
 */
@Composable private fun Banner(
    text: String,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(12.dp)).background(Ulloo.warnBg).padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Text(text, Modifier.weight(1f), color = Ulloo.warnInk)
    if (actionText != null && onAction != null) TextButton(onAction) { Text(actionText) }
}

/**
 * The three setup steps are numbered 1 to 3, and each is formatted with the player name. Users who
 * can manage TVs get an add button; the rest are told to ask the owner.
 */
@Composable internal fun ConnectTvCard(canAdd: Boolean, onAdd: () -> Unit) = UCard(
    Modifier.padding(16.dp).testTag("lite-connect"),
) {
    Text(stringResource(R.string.lite_connect_title), style = MaterialTheme.typography.titleLarge)
    listOf(R.string.lite_connect_1, R.string.lite_connect_2, R.string.lite_connect_3).forEachIndexed { index, resource ->
        Text("${index + 1}. ${stringResource(resource, stringResource(R.string.player_name))}",
            Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyLarge)
    }
    if (canAdd) {
        Button(onAdd, Modifier.fillMaxWidth().padding(top = 16.dp).heightIn(min = 52.dp)) {
            Text(stringResource(R.string.lite_add_tv))
        }
    } else {
        Text(stringResource(R.string.lite_ask_owner_tv), Modifier.padding(top = 12.dp), color = Ulloo.muted)
    }
}

/** Right-aligned chat bubble frame. */
@Composable
internal fun BubbleFrame(content: @Composable ColumnScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // Bubbles are capped at 340 dp wide and aligned to the end of the row.
        Column(
            modifier = Modifier
                .widthIn(max = 340.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Ulloo.brandSoft)
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

/** One-line status text: the icon and the text separated by two spaces. */
@Composable
internal fun StatusLine(icon: String, text: String, color: Color = Ulloo.ink) {
    Text("$icon  $text", color = color, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
}

// Draws one media asset with its status line, TV list, show and delete actions.
@Composable private fun MediaBubble(
    asset: MediaAsset, state: LiteState, mineId: String?,
    onShow: () -> Unit, onDelete: (() -> Unit)?,
) {
    val s = LocalSession.current
    // Tapping the thumbnail opens the asset's details screen.
    var viewing by remember { mutableStateOf(false) }
    // The details screen is drawn whenever viewing is true and reports dismissal by clearing the
    // flag.
    if (viewing) MediaDetailsScreen(asset, onDismiss = { viewing = false })
    BubbleFrame {
        MediaThumb(
            asset,
            Modifier.fillMaxWidth().aspectRatio(1.6f).then(
                // announcements have no detail view to open
                if (asset.kind == "announcement") Modifier
                else Modifier.clickable { viewing = true }.testTag("lite-thumb-${asset.id}"),
            ),
        )
        Text(asset.title, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.titleSmall)
        // The uploader line appears only for someone other than the current user whose name is in
        // state.names; an unknown id shows no line.
        asset.uploadedByUserId?.takeIf { it != mineId }
            ?.let { state.names[it] }?.let {
                Text(stringResource(R.string.lite_by, it), color = Ulloo.muted, style = MaterialTheme.typography.bodySmall)
            }
        // Still processing more than two minutes after creation counts as slow.
        val slow = (asset.processing == "queued" || asset.processing == "working") &&
            (Format.parseInstant(asset.createdAt)
                ?.let { System.currentTimeMillis() - it.toEpochMilli() } ?: 0L) > LiteRules.SLOW_READY_MS
        // Any processing value other than queued or working shows the ready line.
        when {
            asset.processing == "queued" || asset.processing == "working" -> StatusLine(
                "⚙",
                stringResource(
                    if (slow) R.string.lite_slow_ready else R.string.lite_getting_ready,
                ),
            )
            else -> StatusLine("✓", stringResource(R.string.lite_ready), Ulloo.good)
        }
        val tvs = state.tvsWith(asset.id)
        if (tvs.isNotEmpty()) {
            FlowRow(
                Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                tvs.forEach { tv ->
                    // The asset is on that screen now while the TV plays its loop.
                    val onThis = state.loops[tv.id]?.playing?.source == "loop"
                    MediaBubbleTvs(tv, onThis)
                }
            }
        }
        // Show stays offered while some TV doesn't have the asset yet.
        val tvList = state.tvs.orEmpty()
        // The comparison uses counts only: with 3 TVs and the asset on 2, 2 >= 3 is false and Show
        // is offered. With no TVs it is 0 >= 0, so no button appears.
        val allOnTvs = tvs.size >= tvList.size
        // && binds tighter than ||, so this reads editor and (ready, or slow and not a video): a
        // slow video stays unshowable until it finishes processing.
        val showable = s.canEdit && (asset.processing !in listOf("queued", "working") || slow && asset.kind != "video")
        Row(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showable && !allOnTvs) {
                // A single TV is named on the button; otherwise a slow asset gets the "anyway"
                // wording, then the generic label.
                val label = when {
                    // name the TV when there's only one
                    tvList.size == 1 -> stringResource(R.string.lite_show_on_one, tvList[0].name)
                    slow -> stringResource(R.string.lite_show_anyway)
                    else -> stringResource(R.string.lite_show_on_tv)
                }
                Button(
                    onClick = onShow,
                    modifier = Modifier.heightIn(min = 48.dp).testTag("lite-show"),
                ) {
                    Text(label)
                }
            }
            onDelete?.let {
                KitIconButton(UIcons.delete, stringResource(R.string.delete), KitTone.Danger, it)
            }
        }
    }
}

/**
 * Chooses target TVs, then pushes the asset to each in turn. A single TV starts sending at once
 * with no picker; several TVs get a picker dialog, and a loop conflict replaces that dialog with a
 * keep question.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShowOnTv(
    asset: MediaAsset,
    state: LiteState,
    onDone: () -> Unit,
) {
    val session = LocalSession.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Unknown TVs count as none, which leaves chosen null and the confirm button disabled.
    val tvs = state.tvs ?: emptyList()

    // Remember the last tv_id between showings
    val lastTv = session.store?.getPreference("simple_last_tv")
    // Don't default to a TV that is already showing.
    val already = state.tvsWith(asset.id).map { it.id }.toSet()

    // Starting choice: the only TV, else the saved choice if it is "all" or a known TV not already
    // showing the asset, else the first TV not showing it, else the first TV. For example, with
    // TVs A, B and C, the asset on A and no saved choice, B is chosen.
    var chosen by remember {
        mutableStateOf<String?>(
            if (tvs.size == 1) tvs[0].id
            else lastTv?.takeIf {
                    sentinel -> sentinel == "all" || (tvs.any { it.id == sentinel } && sentinel !in already)
            } ?: (tvs.firstOrNull { it.id !in already } ?: tvs.firstOrNull())?.id,
        )
    }
    var expanded by remember { mutableStateOf(false) }
    // A loop that a push ran into; it blocks further sending until the user decides
    var loopAsking by remember { mutableStateOf<TvLoop?>(null) }
    // TV ids still to send to; the head is the current target.
    var queue by remember { mutableStateOf(emptyList<String>()) }
    // Set while a push is running; it disables the confirm and cancel buttons and makes outside
    // dismissal do nothing.
    var busy by remember { mutableStateOf(false) }

    // Sends the asset to the next queued TV, or finishes when none is left
    fun sendNext(loopDefault: String) {
        if (queue.isEmpty()) { onDone(); return }
        val nextId = queue.first()
        // The head stays queued until it is sent, so a TV that asks about its loop gets the answer.
        scope.launch {
            busy = true
            try {
                // pushTo returns a loop when the push runs into one and null when it went through;
                // loopDefault is passed on to each later TV as well.
                val loop = state.pushTo(ctx, session, asset.id, nextId, loopDefault)
                if (loop != null) {
                    // Stop everything until the user decides about the clobbered loop
                    busy = false
                    loopAsking = loop
                } else {
                    // Pushed fine, play the next queued one after a short breath
                    queue = queue.drop(1)
                    // Each success waits 3 s before the next TV, and each step launches a fresh
                    // coroutine through the recursive call.
                    delay(3000)
                    sendNext(loopDefault)
                }
            } catch (e: Exception) {
                busy = false
                loopAsking = null
                Toast.makeText(ctx, "Couldn't reach the server.", Toast.LENGTH_LONG).show()
                queue = queue.drop(1)
                sendNext(loopDefault)
            }
        }
    }

    // Builds the send order from the choice and starts sending
    val startShow: () -> Unit = remember(session, tvs, onDone, scope, asset, state, ctx) {
        start@{
            val c = chosen
            // "all" sends in the order of the tvs list.
            val order: List<String> = if (c == "all") {
                tvs.map { it.id }   // all TVs: server-menu order
            } else {
                // With nothing chosen, the labelled return leaves without saving or sending
                // anything.
                listOf(c ?: return@start)
            }

            // An empty order, as with "all" and no TVs, saves nothing and leaves the dialog open.
            if (order.isNotEmpty()) {
                // Remember for next time. Only when there are TVs
                session.store?.putPreference("simple_last_tv", chosen.orEmpty())
                queue = order
                // The first push always carries "none"; only the keep dialog changes the value for
                // later TVs.
                sendNext("none")
            }
        }
    }

    // A single TV needs no picker; sending starts at once, again for a new asset.
    if (tvs.size == 1) {
        // The effect is keyed on the asset id, so a new asset starts a new send without going
        // through the dialog.
        LaunchedEffect(asset.id) { startShow() }
    } else if (loopAsking == null) {
        AlertDialog(
            onDismissRequest = { if (!busy) onDone() },
            title = {},
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = asset.title,
                        color = Ulloo.muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    ExposedDropdownMenuBox(
                        expanded = expanded,
                        onExpandedChange = { expanded = it },
                        modifier = Modifier.padding(top = 12.dp),
                    ) {
                        // With no TVs, the dialog shows only the title text and a disabled Show
                        // button.
                        if (tvs.size > 1) {
                            TextField(
                                value = when (chosen) {
                                    "all" -> stringResource(R.string.lite_all_tvs)
                                    else -> tvs.find { it.id == chosen }?.name ?: stringResource(R.string.lite_tv_fallback)
                                },
                                onValueChange = {},
                                readOnly = true,
                                singleLine = true,
                                label = { Text(stringResource(R.string.lite_which_tv)) },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                                colors = whiteField(),
                                modifier = Modifier.menuAnchor().fillMaxWidth().testTag("lite-tv"),
                            )
                            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                // All TVs at the top, then TVs not yet showing the asset before those that are
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.lite_all_tvs)) },
                                    onClick = { chosen = "all"; expanded = false },
                                )
                                // sortedBy on a Boolean puts false before true and is stable, so
                                // TVs not yet showing the asset come first in their original
                                // order. TVs already showing it are marked "(playing)" and cannot
                                // be picked.
                                tvs.sortedBy { it.id in already }.forEach { tv ->
                                    val playing = tv.id in already
                                    DropdownMenuItem(
                                        text = { Text(if (playing) "${tv.name} (playing)" else tv.name) },
                                        onClick = { chosen = tv.id; expanded = false },
                                        enabled = !playing,
                                    )
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = startShow,
                    enabled = chosen != null && !busy,
                    modifier = Modifier.testTag("lite-show-confirm"),
                ) { Text(stringResource(R.string.lite_show)) }
            },
            dismissButton = { TextButton(onClick = onDone, enabled = !busy) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // Conflict resolution interrupts everything until the user decides.
    val ask = loopAsking
    if (ask != null) {
        // A loop with no default gives an empty name here.
        val pushName = ask.default?.name ?: ""
        // The empty dismiss handler means only the two buttons can close this dialog.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.lite_keep_title, ask.screen.name)) },
            text = { Text(stringResource(R.string.lite_keep_desc, ask.screen.name, pushName)) },
            confirmButton = {
                Button(
                    onClick = {
                        loopAsking = null
                        // Keep the loop's default on the TV that asked, then carry on to the next
                        sendNext(pushName)
                    },
                    enabled = !busy,
                ) { Text(stringResource(R.string.lite_keep_copy)) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        loopAsking = null
                        sendNext("none")
                    },
                ) { Text(stringResource(R.string.lite_keep_none)) }
            },
        )
    }
}

/**
 * More accessors in the same style, one per kind of state the queue helpers read or write.
 */
private fun readQueue(state: State<List<QueuedSend>>): List<QueuedSend> = state.value

private fun readInt(state: State<Int>): Int = state.value

private fun readBoolean(state: State<Boolean>): Boolean = state.value

private fun writeAssets(state: MutableState<List<MediaAsset>>, list: List<MediaAsset>) {
    state.value = list
}

private fun writeInt(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeString(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeSelectedAsset(state: MutableState<MediaAsset?>, value: MediaAsset?) {
    state.value = value
}

private fun writePendingSend(
    state: MutableState<Pair<MediaAsset, List<String>>?>,
    value: Pair<MediaAsset, List<String>>?,
) {
    state.value = value
}

/**
 * Checks run in order, so an offline TV gets the "sent while off" text even when its loop reports
 * busy. A busy loop names the playing item and adds the clock time when until is set; otherwise
 * the message gives the loop's cycle as a number of minutes.
 */
internal fun sentMessage(context: Context, d: DeviceResponse, loop: TvLoop): String {
    val expected = loop.playing.until?.let { Format.clockTime(it) }
    return when {
        d.status != "online" -> context.getString(R.string.lite_sent_off, d.name)
        loop.playing.busy && expected != null ->
            context.getString(R.string.lite_sent_busy_until, d.name, loop.playing.name, expected)
        loop.playing.busy -> context.getString(R.string.lite_sent_busy, d.name, loop.playing.name)
        else -> context.getString(R.string.lite_sent, d.name, LiteRules.everyMinutes(loop.cycleSec))
    }
}

private fun writeUri(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}


private fun readTvName(state: MutableState<String?>): String? = state.value

private fun writeTvName(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readLoop(state: MutableState<TvLoop?>): TvLoop? = state.value

private fun writeLoop(state: MutableState<TvLoop?>, value: TvLoop?) {
    state.value = value
}

private fun readPendingIds(state: MutableState<List<String>>): List<String> = state.value

private fun writePendingIds(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Sends the asset to the first queued TV, then goes on with the rest of the queue;
// calls onDone once the queue is empty.
internal fun sendNext(
    onDone: () -> Unit,
    scope: CoroutineScope,
    queue: MutableState<List<String>>,
    busy: MutableState<Boolean>,
    tvs: List<DeviceResponse>,
    session: Session,
    asset: MediaAsset,
    state: LiteState,
    context: Context,
    asking: MutableState<TvLoop?>,
    keep: String? = null,
) {
    // Each call handles only the queue head; an empty queue clears busy and calls onDone.
    val current = readPendingIds(queue).firstOrNull()
    if (current == null) {
        writeBusy(busy, false)
        onDone()
        return
    }
    writeBusy(busy, true)
    scope.launch {
        // Every queued id must be in tvs: first throws here, before the try, for an id that isn't.
        val device = tvs.first { it.id == current }
        try {
            // keep applies only to this first push; the recursive calls leave it at its null
            // default.
            val loop = session.api.addToLoop(session.token, current, asset.id, keep = keep)
            // A new map with this TV's loop is assigned, so readers of state.loops see a replaced
            // value.
            state.loops = state.loops + (current to loop)
            writePendingIds(queue, readPendingIds(queue).drop(1))
            // The snackbar is launched separately in LiteState's scope, so the next TV is sent
            // without waiting for it or for any delay.
            state.scope.launch { sendNextSnackbar(session, context, device, loop) }
            sendNext(onDone, scope, queue, busy, tvs, session, asset, state, context, asking)
        } catch (error: ApiException) {
            if (error.code == "choose_keep") {
                // Ask which item to keep, showing the TV's current loop.
                val loop = runCatching { session.api.tvLoop(session.token, current) }.getOrNull()
                    ?: state.loops[current]
                writeLoop(asking, loop)
            } else {
                // An unauthorized reply signs out and ends the walk with the queue left as it was.
                if (error.isUnauthorized) { session.onSignedOut(); return@launch }
                error.policy?.let(session.onPolicy)
                // A 403 gets a message naming the TV; other errors use the server message or the
                // generic send-failed text.
                val message = if (error.statusCode == 403) {
                    context.getString(R.string.lite_ask_owner_first, device.name)
                } else {
                    error.message ?: context.getString(R.string.lite_send_failed)
                }
                state.scope.launch { sendNextWhy(session, message) }
                // After reporting, the failed TV is dropped and the walk continues with the next
                // one.
                writePendingIds(queue, readPendingIds(queue).drop(1))
                sendNext(onDone, scope, queue, busy, tvs, session, asset, state, context, asking)
            }
        }
    }
}

// Remembers the chosen TV, queues every target and starts sending.
private fun confirmTargets(
    session: Session,
    tvs: List<DeviceResponse>,
    selectedTv: MutableState<String?>,
    queue: MutableState<List<String>>,
    onDone: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    asset: MediaAsset,
    state: LiteState,
    context: Context,
    asking: MutableState<TvLoop?>,
) {
    // The choice is saved even when null, as an empty string. LiteRules.targets turns it and the
    // TV ids into the send order before the walk begins.
    session.store?.putPreference("simple_last_tv", selectedTv.value.orEmpty())
    writePendingIds(queue, LiteRules.targets(selectedTv.value, tvs.map { it.id }))
    sendNext(onDone, scope, queue, busy, tvs, session, asset, state, context, asking)
}

// Dismissal is ignored while a send is in progress.
private fun closeIfNotBusy(onDone: () -> Unit, busy: MutableState<Boolean>) {
    if (!readBusy(busy)) onDone()
}

/**
 * Builds the chip text, for example "Kitchen · on", with the already-on note appended when
 * established is true.
 */
@Composable
internal fun tvLabel(d: DeviceResponse, established: Boolean): String =
    d.name + " · " + stringResource(if (d.status == "online") R.string.lite_on else R.string.lite_off) +
        if (established) " · " + stringResource(R.string.lite_already_on) else ""

/** A TV that has the asset: its name, whether it is on, and whether the asset shows there now. */
@Composable
private fun MediaBubbleTvs(tv: DeviceResponse, onThis: Boolean) {
    // The chip is tinted with the good background when the TV's loop reports playing from the
    // loop, and uses the card colour otherwise.
    Chip(tvLabel(tv, onThis), if (onThis) Ulloo.goodBg else Ulloo.card)
}
