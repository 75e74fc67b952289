package com.renvevia.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvevia.shared.MediaAsset
import kotlinx.coroutines.CoroutineScope

internal class DeleteMediaAction(
    private val session: Session,
    private val scope: CoroutineScope,
    private val asset: MediaAsset,
    private val context: Context,
    private val media: Loader<List<MediaAsset>>,
    private val deleting: MutableState<Pair<MediaAsset, List<String>>?>,
) : () -> Unit {
    override fun invoke() {
        // With undo off for "media", the asset goes into `deleting` with the playlists that hold
        // it, and nothing is removed here.
        if (!session.undoFor("media")) {
            DeleteAction(session, scope, asset, deleting)()
            return
        }
        // The undo entry is keyed "media:<id>", so each asset gets its own entry.
        session.removeWithUndo(
            scope, "media:${asset.id}",
            context.getString(R.string.kit_deleted, asset.title),
            context.getString(R.string.lite_undo)
        ) {
            // The server delete and reload run only inside the block passed to removeWithUndo.
            session.api.deleteMedia(session.token, asset.id)
            media.reload()
        }
    }
}
