/*
 * Draws one editable playlist row: an optional thumbnail, a title, a duration label, and the move
 * and remove buttons for editors. The row reads its item from `items` but writes reorders and
 * removals into `itemsState`, setting `dirty` to true after each change so that unsaved edits are
 * tracked.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renvevia.shared.GameSession
import com.renvevia.shared.MediaAsset
import com.renvevia.shared.PlaylistItem

internal class PlaylistEditorItem(
  private val items: List<PlaylistItem>,
  private val byId: Map<String, MediaAsset>,
  private val gamesById: Map<String, GameSession>,
  private val session: Session,
  private val itemsState: SnapshotStateList<PlaylistItem>,
  private val dirty: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
  val item = items[index]
  val asset = item.mediaId?.let { byId[it] }
  // The title falls back in order: the asset title, then the game's poll question, then the bare
  // game id, then "?". For example, no media and a gameId "g1" missing from gamesById gives "Poll:
  // g1".
  val title = asset?.title ?: item.gameId?.let { "Poll: ${gamesById[it]?.results?.question ?: it}" } ?: "?"
  // A full-width row: the title stretches and ellipsizes (maxLines) and the
  // ↑↓/× buttons stay grouped on the right.
  Row(
    Modifier.fillMaxWidth().padding(vertical = 4.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // The item's thumbnail. Without an `asset` (a poll/game item), no thumb.
    if (asset != null) {
      MediaThumb(asset, Modifier.width(72.dp).aspectRatio(16f / 10f))
    }
    Column(Modifier.weight(1f).padding(start = 10.dp)) {
      Text(
        title,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // An item without a forced duration shows "whole video" (video) or the playlist's
      // default time.
      val dur = when {
        // A positive forced duration wins even for a video, so 15 shows "15s"; zero or negative
        // falls through to the kind check.
        item.durationSec > 0 -> "${item.durationSec}s"
        asset?.kind == "video" -> stringResource(R.string.playlist_full_video)
        else -> stringResource(R.string.playlist_default_time)
      }
      Text(
        dur,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
    }
    // Moving and removing only for those who edit.
    if (session.canEdit) {
      // The move lambda is remembered per index, so it captures the current position. For delta 1
      // at index 2, it removes item 2 and reinserts it at 3, swapping it with the next item; the
      // up/down flags keep the target inside the list.
      KitMoveButtons(
        canMoveUp = index > 0,
        canMoveDown = index < itemsState.lastIndex,
        remember(index) {
          { delta: Int ->
            itemsState.add(index + delta, itemsState.removeAt(index))
            dirty.value = true
          }
        },
      )
      // × with the contextual label "Remove [name]".
      KitIconButton(
        UIcons.close, stringResource(R.string.kit_remove_item, title), KitTone.Neutral,
        onClick = remember(index) {
          {
            itemsState.removeAt(index)
            dirty.value = true
          }
        },
      )
    }
  }
    }
}
