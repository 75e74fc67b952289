/*
 * Adds toolbar buttons to the offline home flow row. The outlined button only sets the shared
 * adding flag to true and leaves the reaction to whoever observes it. When the library holds more
 * than one screen, a second button calls syncScreen for each screen in library order. That button
 * is disabled while the playlist has no items. Each call passes a callback that increments rev.
 */
package com.renvevia.mobile

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource
import com.renvevia.shared.OfflineLibrary
import com.renvevia.shared.OfflinePlaylist
import kotlinx.coroutines.CoroutineScope

private class OfflineHomeToolbar(
    private val library: OfflineLibrary,
    private val playlist: OfflinePlaylist,
    private val adding: MutableState<Boolean>,
    private val progress: SnapshotStateMap<String, String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val phone: String,
    private val message: MutableState<String?>,
    private val rev: MutableIntState,
    private val statusMap: SnapshotStateMap<String, ScreenStatus>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
            // Nothing here sets adding back to false; the state's owner must reset it.
            OutlinedButton(
                    onClick = { adding.value = true },
                    content = { Icon(Icons.Default.Add, null); Text(stringResource(R.string.offline_add_screen)) },
                )
            // With zero or one screen the send-all button is absent. Its label carries the screen
            // count, so three screens format offline_send_all with 3.
            if (library.screens.size > 1) Button(
                    onClick = {
                        library.screens.forEach { screen ->
                            syncScreen(
                                progress,
                                library, context, scope, phone, message, { rev.intValue += 1 }, statusMap, screen,
                            )
                        }
                    },
                    enabled = playlist.items.isNotEmpty(),
                    content = { Icon(Icons.Default.CloudUpload, null); Text(stringResource(R.string.offline_send_all, library.screens.size)) },
                )
    }
}
