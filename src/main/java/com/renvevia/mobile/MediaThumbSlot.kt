/*
 * Binds one asset so that invoking it draws MediaThumb with the given modifier and false.
 */
package com.renvevia.mobile

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renvevia.shared.MediaAsset

private class MediaThumbSlot(private val asset: MediaAsset) {
    @Composable
    operator fun invoke(mod: Modifier) = MediaThumb(asset, mod, false)
}
