package com.renvevia.mobile

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renvevia.shared.MediaAsset
import kotlinx.coroutines.CoroutineScope

/**
 * Offers to undo the asset's deletion. If undone, the asset is shown again; otherwise it is deleted
 * on the server and the state is refreshed.
 */
internal class HideAction(
    private val session: Session,
    private val context: Context,
    private val asset: MediaAsset,
    private val hidden: SnapshotStateList<String>,
    private val state: LiteState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val message = context.getString(R.string.lite_deleted, asset.title)
        val undo = context.getString(R.string.lite_undo)
        // The asset stays hidden while the prompt waits; only an undo removes its id.
        if (undone(session, message, undo)) hidden.remove(asset.id)
        else session.run(state.scope) {
            session.api.deleteMedia(session.token, asset.id)
            // Runs only after the delete returns, so the refreshed state no longer lists the
            // asset.
            state.refresh(session)
        }
    }
}
