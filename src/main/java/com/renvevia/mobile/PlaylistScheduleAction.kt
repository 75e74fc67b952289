package com.renvevia.mobile

import androidx.compose.runtime.MutableState

import com.renvevia.shared.Playlist

/** Marks this playlist as the one being scheduled. */
private class PlaylistScheduleAction(
  private val playlist: Playlist,
  private val scheduling: MutableState<Playlist?>,
) : () -> Unit {
    /**
     * Stores the playlist object itself, replacing whatever scheduling held before.
     */
    override operator fun invoke() {
  scheduling.value = playlist
    }
}
