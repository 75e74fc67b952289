package com.renvevia.mobile

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Probe one discovered Nearby target, recording the result in [found]. */
private suspend fun probeNearby(found: SnapshotStateMap<String, Nearby>, s: Session, n: Nearby) { nearbyListProbe(found, s, n) }
