/*
 * Bumps a revision counter, then probes one screen's status. It looks the screen up by id in the
 * library, so the probe uses the library's current entry rather than the held copy.
 */
package com.renvevia.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.renvevia.shared.OfflineLibrary
import com.renvevia.shared.OfflineScreen

internal class OfflineStopProbe(
    private val lib: OfflineLibrary,
    private val revState: MutableIntState,
    private val screen: OfflineScreen,
    private val status: SnapshotStateMap<String, ScreenStatus>,
    private val phone: String,
) {
    suspend fun run() {
        // first throws if the library no longer holds a screen with this id.
        revState.intValue++
        // Probe the library's current entry for this screen.
        probeScreen(status, phone, lib, lib.screens.first { it.id == screen.id })
    }
}
