package com.renvevia.mobile

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvevia.shared.ApiException
import com.renvevia.shared.MediaAsset
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val PAGE = 30

@Composable
fun LiteChat(state: LiteState, push: (LiteRoute) -> Unit, openFull: (Route) -> Unit) {
    val s = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val userId = s.store?.getString("user_id") ?: ""
    val queue by SendQueue.items.collectAsState()
    val landed by SendQueue.landed.collectAsState()
    val needsSignIn by SendQueue.needsSignIn.collectAsState()
    // Newest queued sends first.
    val pending = SendQueue.forOwner(queue, userId).sortedByDescending { it.createdAt }

    var items by remember { mutableStateOf<List<MediaAsset>?>(null) }
    var shown by remember { mutableIntStateOf(PAGE) }
    var hasMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val removing = remember { mutableStateListOf<MediaAsset>() }
    var showing by remember { mutableStateOf<MediaAsset?>(null) }
    var confirmDelete by remember { mutableStateOf<Pair<MediaAsset, List<String>>?>(null) }

    // Poll the chat every 10 s; restarts when an upload lands, the chat changes or more is shown.
    LaunchedEffect(landed, state.chatGeneration, shown) {
        while (true) {
            try {
                // shown grows by PAGE on each "load more" (30, 60, 90, ...), but never more than
                // 500 are requested.
                val page = s.api.chatMedia(s.token, limit = shown.coerceAtMost(500))
                // Samples are never shown in the chat.
                items = page.filter { !it.sample }
                // Compared against the raw page size, before samples are filtered out. With shown
                // at 510 the request is capped at 500, so 500 >= 510 is false and "load more"
                // disappears.
                hasMore = page.size >= shown
                error = null
            } catch (e: ApiException) {
                e.policy?.let { s.onPolicy(it) }
                // A policy on the error is handed over before any sign-out. Other failures leave
                // the loop running, so it retries after the delay.
                if (e.isUnauthorized) s.onSignedOut() else error = e.message
            }
            delay(10_000)
        }
    }

    // At most 10 items can be picked, and each picked item is queued as its own send.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
        for (uri in uris) addToQueue(context, scope, s, uri, userId)
    }
    val camera = rememberCamera { addToQueue(context, scope, s, it, userId) }

    Column(Modifier.fillMaxSize()) {
        // Users who cannot edit see this banner, and the composer below is hidden.
        if (!s.canEdit) Banner(stringResource(R.string.lite_viewer))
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
                // The error replaces the chat only before the first successful load. Later
                // failures keep the last list on screen while polling goes on.
                list == null && error != null ->
                    EmptyHint(error!!, stringResource(R.string.retry)) { shown = shown }
                // The first load is still running, so nothing is drawn.
                list == null -> {}
                // A null tvs counts as not known yet, so the pairing card shows only once the TV
                // list is known to be empty.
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
                    items(pending) { send -> QueuedBubble(send) }
                    items(list) { asset ->
                        AssetBubble(
                            asset = asset,
                            busy = asset in removing,
                            onShow = { showing = asset },
                            onDelete = {
                                confirmDelete = asset to tvs.orEmpty()
                                    .filter { asset.id in it.mediaIds }
                                    .map { it.name }
                            },
                        )
                    }
                    // Changing shown is a key of the polling effect, so the larger page is fetched
                    // at once instead of after the delay.
                    if (hasMore) item {
                        TextButton(onClick = { shown += PAGE }) {
                            Text(stringResource(R.string.lite_load_earlier))
                        }
                    }
                }
            }
        }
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
        val delete = {
            state.scope.launch {
                // Marks the bubble busy while the request runs.
                removing += m
                try {
                    s.api.deleteMedia(s.token, m.id)
                } catch (e: ApiException) {
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                } finally {
                    // Runs whether or not the delete succeeds. The list itself is not edited here;
                    // a deleted asset drops out on the next poll.
                    removing -= m
                }
            }
        }
        // An asset no TV uses is deleted without asking.
        if (usedOn.isEmpty()) {
            // Cleared before deleting so the next recomposition does not run this block again and
            // launch a second delete for the same asset.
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
                        // Falls back to the filename when the title is empty.
                        Text(m.title.ifEmpty { m.filename }, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                },
            )
        }
    }
}

@Composable
private fun Banner(text: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
        if (action != null && onAction != null) {
            TextButton(onClick = onAction) { Text(action) }
        }
    }
}

/** Shown on an empty chat with no TVs; managers tap it to pair a TV. */
@Composable
private fun ConnectTvCard(canManage: Boolean, onClick: () -> Unit) {
    val context = LocalContext.current
    val intro = stringResource(R.string.lite_connect_tv_intro)
    val body = if (canManage) {
        stringResource(R.string.lite_connect_tv_open_code)
    } else {
        stringResource(R.string.lite_connect_tv_ask_manager)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { testTag = "lite:connect:open" }
            .then(if (canManage) Modifier.bsClickable { onClick() } else Modifier)
            .background(Brand)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(UIcons.tv, null, tint = Color.White, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(R.string.lite_connect_tv),
                style = MaterialTheme.typography.titleSmall,
                color = Color.White,
            )
            Spacer(Modifier.weight(1f))
            if (canManage) {
                Icon(
                    UIcons.right,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        // Illustrated steps for pairing a TV.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
        ) {
            listOf(
                "tv-guide/tv-step-1.png",
                "tv-guide/phone-step-4.png",
                "tv-guide/tv-step-2.png",
            ).forEach { asset ->
                LiteStepArt(
                    asset = asset,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 2.dp),
                )
            }
        }
        Text(intro, style = MaterialTheme.typography.bodySmall, color = Color.White)
        if (canManage) Text(
            body,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
        )
        if (!canManage) {
            // Viewers can e-mail a manager instead.
            val mail = { call: () -> SupportContact ->
                call()
                    .takeIf { it.email.isNotEmpty() }
                    ?.let { context.openContactEmail(it.email, it.name) }
                Unit
            }
            ActorActions {
                OutlinedButton(onClick = { mail(it::manager) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.lite_email_manager))
                }
            }
        }
    }
}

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
 * Prefers the label from creativeTypes. Known ids fall back to fixed names, and anything else is
 * shown with its first letter upper-cased, e.g. "banner" becomes "Banner".
 */
private fun RulesSnapshot.humanCreative(raw: String): String {
    val option = creativeTypes.firstOrNull { it.value == raw }
    return if (option != null) option.label else when (raw) {
        BrandIds.CREATIVE_VIDEO -> "Video"
        BrandIds.CREATIVE_MEDIA -> "Photo"
        BrandIds.CREATIVE_TEXT -> "Text"
        else -> raw.replaceFirstChar { it.uppercase() }
    }
}
