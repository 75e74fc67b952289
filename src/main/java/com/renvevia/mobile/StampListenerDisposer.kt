/*
 * On disposal, swaps ClientId's stamp callback for the no-op StampChangedReset.
 */
package com.renvevia.mobile

import androidx.compose.runtime.DisposableEffectResult
import com.renvevia.shared.ClientId

internal class StampListenerDisposer : DisposableEffectResult {
    override fun dispose() { ClientId.onStampChanged = StampChangedReset }
}
