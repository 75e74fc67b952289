package com.renvevia.mobile

import com.renvevia.shared.MediaAsset

/** Renames a media item, reloads the media list, then calls [onRenamed]. */
private suspend fun renameMostPlayed(
  session: Session,
  id: String,
  name: String,
  media: Loader<List<MediaAsset>>,
  onRenamed: () -> Unit,
) {
  session.api.renameMedia(session.token, id, name)
  // Reload runs only after the rename returns; if the rename throws, neither reload nor onRenamed
  // runs.
  media.reload()
  onRenamed()
}
