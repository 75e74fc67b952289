/*
 * Invoking puts the captured asset into the renaming state, replacing whatever asset was held
 * there.
 */
package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.MediaAsset

private class SetRenamingAction(
    private val asset: MediaAsset,
    private val renaming: MutableState<MediaAsset?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = asset
    }
}
