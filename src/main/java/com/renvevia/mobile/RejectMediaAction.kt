/*
 * Rejects one media asset when invoked: inside session.run on the given scope it sets the status
 * to "rejected", then reloads the media list.
 */
package com.renvevia.mobile

import com.renvevia.shared.MediaAsset
import kotlinx.coroutines.CoroutineScope

internal class RejectMediaAction(
    private val session: Session,
    private val scope: CoroutineScope,
    private val asset: MediaAsset,
    private val media: Loader<List<MediaAsset>>,
) : () -> Unit {
    override fun invoke() {
        session.run(scope) {
            session.api.setMediaStatus(session.token, asset.id, "rejected")
            media.reload()
        }
    }
}
