/*
 * Removes the observer from its lifecycle when the Compose effect returning this is disposed.
 */
package com.renvevia.mobile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
