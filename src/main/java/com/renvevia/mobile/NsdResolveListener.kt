package com.renvevia.mobile

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.CompletableDeferred

internal class NsdResolveListener(
    private val done: CompletableDeferred<Unit>,
    private val venue: String?,
    private val onFound: (String, Int, String?) -> Unit,
) : NsdManager.ResolveListener {
    /**
     * Complete on failure too, so the waiting resolve releases its lock.
     */
    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
        done.complete(Unit)
    }

    override fun onServiceResolved(info: NsdServiceInfo) {
        // Read back what the screen broadcast. A host we cannot resolve is no
        // use, so it stays out of the list.
        val advertisedVenue = info.attributes["venue"]?.let { String(it, Charsets.UTF_8) }
        info.host?.hostAddress?.let { host ->
            // A venue-scoped search only wants its own venue; screens that
            // advertise no venue are kept as well.
            if (venue == null || advertisedVenue == null || advertisedVenue == venue) {
                // A missing id attribute is passed as null.
                onFound(host, info.port, info.attributes["id"]?.let { String(it, Charsets.UTF_8) })
            }
        }
        // Completes even when the host was missing or the venue filtered out.
        done.complete(Unit)
    }
}
