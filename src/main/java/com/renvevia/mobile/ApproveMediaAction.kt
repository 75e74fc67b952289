/*
 * Approves one media asset through the session API inside session.run on the given scope, then
 * reloads the media list so the new status shows.
 */
package com.renvevia.mobile

import android.content.Context
import com.renvevia.shared.MediaAsset
import kotlinx.coroutines.CoroutineScope

internal class ApproveMediaAction(
    private val session: Session,
    private val scope: CoroutineScope,
    private val asset: MediaAsset,
    private val media: Loader<List<MediaAsset>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        session.run(scope) {
            session.api.setMediaStatus(session.token, asset.id, "approved")
            media.reload()
            // Only assets with source "ai" and kind "image" that have a non-null URL are also
            // saved to the phone album.
            if (asset.source == "ai" && asset.kind == "image") {
                asset.url?.let { url ->
                    PhoneAlbum.saveFromUrl(
                        context, session.store, asset.title,
                        PhoneAlbum.mimeOf(url, asset.kind), url
                    )
                }
            }
        }
    }
}
