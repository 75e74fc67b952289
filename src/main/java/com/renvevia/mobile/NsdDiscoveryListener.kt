/*
 * Reacts to network service discovery callbacks by passing each found service to
 * resolveNsdService, with the shared resolving mutex, venue filter and onFound callback. Only a
 * failed start is logged; the other lifecycle callbacks do nothing.
 */
package com.renvevia.mobile

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class NsdDiscoveryListener(
    private val scope: CoroutineScope,
    private val resolving: Mutex,
    private val nsd: NsdManager,
    private val venue: String?,
    private val onFound: (String, Int, String?) -> Unit,
) : NsdManager.DiscoveryListener {
    override fun onDiscoveryStarted(serviceType: String) = Unit

    override fun onServiceLost(info: NsdServiceInfo) {
    }

    override fun onDiscoveryStopped(serviceType: String) = Unit

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        Log.w("Nearby", "discovery failed: $errorCode")
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit

    override fun onServiceFound(info: NsdServiceInfo) {
        // resolveNsdService suspends, so it needs a coroutine. The callback returns at once, while
        // each launched resolve waits its turn on the mutex.
        scope.launch {
            resolveNsdService(resolving, nsd, info, venue, onFound)
        }
    }
}
