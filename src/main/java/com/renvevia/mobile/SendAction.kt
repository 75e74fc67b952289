/*
 * When invoked, stores the asset in the shared sending state, replacing any asset stored before.
 */
package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.MediaAsset

private class SendAction(
    private val asset: MediaAsset,
    private val sending: MutableState<MediaAsset?>,
) : () -> Unit {
    override fun invoke() {
        sending.value = asset
    }
}
