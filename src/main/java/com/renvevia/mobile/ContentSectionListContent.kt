package com.renvevia.mobile

import android.content.Context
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
    private val deleting: MutableState<MediaAsset?>,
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
                val onAnnounce =
                    if (a.eventId != null) ({
                        // Uses the everyday message, a fixed colour and the stored slide language,
                        // then reloads.
                        scope.launch {
                            session.api.createAnnouncement(session.token, msgEveryday, "#FFD600",
                                session.storePrefs().slideLanguage, a.id)
                            media.reload()
                        }
                    }) else null
                // The delete dialog state is set only when optimistic returns non-null for this
                // asset's key.
                MediaRow(
                    a,
                    onOpen = {
                        scope.launch {
                            // Reload runs only after a successful fetch; a failure toasts its
                            // message, or an empty string.
                            runCatching {
                                session.api.fetchMediaBytes(session.token, a.id)
                                media.reload()
                            }.onFailure { toast(ctx, it.message ?: "") }
                        }
                    },
                    onShare = {
                        scope.launch {
                            // Unlike open, a failed fetch here is dropped silently.
                            runCatching {
                                session.api.fetchMediaBytes(session.token, a.id)
                                media.reload()
                            }
                        }
                    },
                    onAnnounce = onAnnounce,
                    onTiming = { timing.value = a },
                    onRename = { renaming.value = a },
                    onDelete = {
                        deleting.value = session.optimistic("media:${a.id}",
                            { true }, { it != "media:${a.id}" }, media::reload)?.let { a }
                    },
                    onDetails = { details.value = a },
                )
            }
        }
    }
}
