/*
 * Renders a playlist entry as a confirm item with a kind subtitle and, when an asset is present, a
 * thumbnail slot.
 */
package com.renvevia.mobile

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renvevia.shared.MediaAsset
import com.renvevia.shared.PlaylistItem

@Composable
internal fun PlaylistEntryContent(
    label: String,
    asset: MediaAsset?,
    entry: PlaylistItem,
) {
    // Media kind first; entries without media fall back to the game label.
    val kind = asset?.let { kindLabel(it.kind) }
    // With no asset and no gameId, the subtitle is null and no thumbnail lambda is passed.
    ConfirmItem(
        label,
        kind ?: (if (entry.gameId != null) kindLabel("game") else null),
        asset?.let { thumbAsset ->
            @Composable
            { mod: Modifier ->
                MediaThumbContent(thumbAsset, mod)
            }
        }
    )
}
