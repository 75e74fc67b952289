/*
 * Renames an asset on the server, then reloads the media list to show it.
 */
package com.renvevia.mobile

import com.renvevia.shared.MediaAsset

internal suspend fun renameAsset(
    session: Session,
    asset: MediaAsset,
    text: String,
    media: Loader<List<MediaAsset>>
) {
    session.api.renameMedia(session.token, asset.id, text)
    media.reload()
}
