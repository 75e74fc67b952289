package com.renvevia.mobile

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.renvevia.shared.MediaAsset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ContentSectionListContent(
    private val session: Session,
    private val scope: CoroutineScope,
    private val msgEveryday: String,
    private val media: Loader<List<MediaAsset>>,
    private val ctx: Context,
    private val pendingOnly: MutableState<Boolean>,
    private val timing: MutableState<MediaAsset?>,
    private val renaming: MutableState<MediaAsset?>,
    private val deleting: MutableState<Pair<MediaAsset, List<String>>?>,
    private val details: MutableState<MediaAsset?>,
): @Composable (List<MediaAsset>) -> Unit {


    @Composable
    override operator fun invoke(list: List<MediaAsset>) {
        // The hint reflects the pending-only filter; the list below still composes, just empty.
        if (list.isEmpty())
            EmptyHint(stringResource(
                if (pendingOnly.value) R.string.content_none_pending else R.string.content_empty))
        // Items the session has marked as removed are not listed.
        val visible = list.filterNot { session.isRemoved("media:${it.id}") }
        LazyColumn {
            // Keying by id keeps row state with its asset across reloads; duplicate ids throw.
            items(visible, key = { it.id }) { a ->
                // Only items tied to an event can be announced.
                val onAnnounce: (() -> Unit)? =
                    if (a.eventId != null) ({
                        // Keeps the item for every day, reloads, then confirms with the everyday
                        // message.
                        session.run(scope, msgEveryday) {
                            session.api.makeMediaEveryday(session.token, a.id)
                            media.reload()
                        }
                    }) else null
                // With undo on for media the delete runs behind an undo; otherwise the delete
                // dialog state is set.
                MediaRow(
                    a,
                    onOpen = {
                        scope.launch {
                            // The fetched file opens in another app, and the list reloads; a failure
                            // toasts its message, or an empty string.
                            runCatching {
                                handOn(ctx, a, session.api.fetchMediaBytes(session.token, a.id), Intent.ACTION_VIEW)
                                media.reload()
                            }.onFailure { toast(ctx, it.message ?: "") }
                        }
                    },
                    onShare = {
                        scope.launch {
                            // The fetched file goes to the share sheet. As with open, a failure
                            // toasts its message.
                            runCatching {
                                handOn(ctx, a, session.api.fetchMediaBytes(session.token, a.id), Intent.ACTION_SEND)
                                media.reload()
                            }.onFailure { toast(ctx, it.message ?: "") }
                        }
                    },
                    onAnnounce = onAnnounce,
                    onApprove = ApproveMediaAction(session, scope, a, media, ctx),
                    onReject = RejectMediaAction(session, scope, a, media),
                    onTiming = { timing.value = a },
                    onRename = { renaming.value = a },
                    onDelete = DeleteMediaAction(session, scope, a, ctx, media, deleting),
                    onDetails = { details.value = a },
                )
            }
        }
    }
}
