/*
 * Invoking puts the captured asset into the timing state, replacing whatever asset was held there.
 */
package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.MediaAsset

private class SetTimingAction(
    private val asset: MediaAsset,
    private val timing: MutableState<MediaAsset?>,
) : () -> Unit {
    override fun invoke() {
        timing.value = asset
    }
}
