package com.renvevia.mobile

import kotlinx.coroutines.CompletableDeferred

/** Completes once an {@link NsdResolveListener} fires. */
internal suspend fun awaitResolution(done: CompletableDeferred<Unit>) = done.await()
