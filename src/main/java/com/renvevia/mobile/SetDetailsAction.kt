/*
 * Invoking puts the captured asset into the details state, replacing whatever asset was held
 * there.
 */
package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.MediaAsset

private class SetDetailsAction(
    private val asset: MediaAsset,
    private val details: MutableState<MediaAsset?>,
) : () -> Unit {
    override fun invoke() {
        details.value = asset
    }
}
