package com.renvevia.mobile

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renvevia.shared.MediaAsset

/** Draws the asset's thumbnail with the given modifier and without the TV action. */
private class MediaThumbItem(private val asset: MediaAsset) {
    @Composable
    operator fun invoke(mod: Modifier) {
        // The caller's modifier is passed through as is, so it decides size and placement.
        MediaThumb(m = asset, modifier = mod, showType = false)
    }
}
