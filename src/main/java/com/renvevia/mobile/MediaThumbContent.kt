/*
 * Wraps MediaThumb for one asset, always passing false as its third argument.
 */
package com.renvevia.mobile

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renvevia.shared.MediaAsset

@Composable
internal fun MediaThumbContent(
    asset: MediaAsset,
    mod: Modifier,
) {
    MediaThumb(asset, mod, false)
}
