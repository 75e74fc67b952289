/*
 * Wraps a callback as a Compose DisposableEffectResult that runs it when disposed.
 */
package com.renvevia.mobile

import androidx.compose.runtime.DisposableEffectResult

private class OnDisposeEffect(private val onDisposeEffect: () -> Unit) : DisposableEffectResult {
    override fun dispose() = onDisposeEffect()
}
