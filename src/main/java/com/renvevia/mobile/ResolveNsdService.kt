package com.renvevia.mobile

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Resolve one discovered service, one resolve at a time, giving up after
 *  five seconds. */
internal suspend fun resolveNsdService(
    resolving: Mutex,
    nsd: NsdManager,
    info: NsdServiceInfo,
    venue: String?,
    onFound: (String, Int, String?) -> Unit,
) {
    // One resolve at a time: the lock is held until the listener completes or 5000 ms pass,
    // whichever comes first.
    resolving.withLock {
        val done = CompletableDeferred<Unit>()
        nsd.resolveService(info, NsdResolveListener(done, venue, onFound))
        withTimeoutOrNull(5000) { awaitResolution(done) }
    }
}
