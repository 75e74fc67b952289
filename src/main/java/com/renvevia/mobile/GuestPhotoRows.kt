/*
 * Lists one tab's photos, expired or live, as rows with a thumbnail, the uploader or title, and a
 * dot-joined detail line, plus a renew button for editors on expired photos. The expiredTab state
 * picks the list, the empty hint, whether time left is shown and whether the button appears.
 * Renewing calls the API with the session token, then reloads the photos loader.
 */
package com.renvevia.mobile

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.MediaAsset
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

internal class GuestPhotoRows(val expired: List<MediaAsset>, val live: List<MediaAsset>, val expiredTab: MutableState<Boolean>, val session: Session, val scope: CoroutineScope, val context: Context, val photos: Loader<List<MediaAsset>>, val zone: ZoneId) {
  // The loaded list is ignored; rows come from the expired/live split of the current tab.
  @Composable
  operator fun invoke(it: List<MediaAsset>) {
    val list = if (expiredTab.value) expired else live
    // The hint is drawn for an empty list, and the loop below then draws nothing, so no early
    // return is needed.
    if (list.isEmpty()) {
      EmptyHint(stringResource(if (expiredTab.value) R.string.event_photos_none_expired else R.string.event_photos_none_live))
    }
    for (asset in list) {
      Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        MediaThumb(asset, Modifier.width(96.dp).aspectRatio(1.6f))
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
          Text(asset.uploadedBy ?: asset.title)
          // A missing count becomes 0 and is passed as both the plural quantity and its format
          // argument.
          val shows = asset.shows ?: 0
          // A null creation time or a blank time-left value drops out, so no empty segment or
          // stray separator appears.
          Text(
            listOfNotNull(
              asset.createdAt?.let { created -> Format.eventTime(created, zone) },
              context.resources.getQuantityString(R.plurals.event_photo_shows, shows, shows),
              if (!expiredTab.value) Format.left(asset.expiresAt).ifBlank { null } else null,
            ).joinToString(" \u00b7 "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        }
        if (expiredTab.value && session.canEdit) {
          // Keyed on every captured value, so the click handler is rebuilt when the asset or
          // session changes.
          TextButton(onClick = remember(session, scope, context, asset, photos) {
            {
              session.run(scope, context.getString(R.string.event_photo_renewed)) {
                session.api.renewMedia(session.token, asset.id)
                // The reload runs after the renewal, so the refetched list reflects it.
                photos.reload()
              }
            }
          }) {
            Text(stringResource(R.string.event_photo_renew))
          }
        }
      }
    }
  }
}
