package com.renvevia.mobile

import com.renvevia.shared.LocalClient

/** Run an action against the client of one Nearby target. */
internal suspend fun runNearbyAction(block: (LocalClient) -> Unit, n: Nearby, s: Session) = block(nearbyListClient(s, n))
