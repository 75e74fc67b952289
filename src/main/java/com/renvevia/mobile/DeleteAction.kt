package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.MediaAsset
import com.renvevia.shared.Playlist
import kotlinx.coroutines.CoroutineScope

/**
 * Collects the names of the playlists without a screen that hold the asset, then marks the asset
 * as being deleted together with those names.
 */
internal class DeleteAction(
    private val session: Session,
    private val scope: CoroutineScope,
    private val asset: MediaAsset,
    private val deleting: MutableState<Pair<MediaAsset, List<String>>?>,
) : () -> Unit {
    override fun invoke() {
        session.run(scope) {
            // Lists playlists in the "all" scope; only screenless ones that contain this asset are
            // named.
            val lists = session.api
                .playlists(session.token, scope = "all")
                .filter { p -> p.screenId == null && p.items.any { it.mediaId == asset.id } }
                .map(Playlist::name)
            // If the request throws, this is never reached and the state stays unchanged.
            deleting.value = asset to lists
        }
    }
}
