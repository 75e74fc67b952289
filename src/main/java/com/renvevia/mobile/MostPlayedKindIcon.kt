/*
 * Draws a 22dp brand-tinted icon for a media asset's kind, as a composable function object. Video
 * gets the play-circle glyph and announcement the megaphone. Anything else, including a null asset
 * or kind, gets the image glyph.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvevia.shared.MediaAsset

private class MostPlayedKindIcon(private val asset: MediaAsset?) : @Composable (
  Composer?,
  Int
) -> Unit {
  @Composable
  public override fun invoke(
    composer: Composer?,
    changed: Int,
  ) {
    val vector = when(asset?.kind) {
      "video" -> UIcons.playCircle
      "announcement" -> UIcons.megaphone
      else -> UIcons.image
    }
    Icon(
          imageVector = vector,
          contentDescription = null,
          modifier = Modifier.size(22.dp),
          tint = Ulloo.brand,
        )
  }
}
