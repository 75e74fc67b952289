/*
 * Renders the three actions for one offline screen inside a flow row: sending the playlist,
 * identifying the screen and forgetting it. Sending is handed to syncScreen, while identify and
 * forget launch coroutines on the given scope that do their blocking calls on the IO dispatcher.
 * Results reach the user through the shared message state, and incrementing rev tells readers of
 * that state to recompose.
 */
package com.renvevia.mobile

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource
import com.renvevia.shared.ApiException
import com.renvevia.shared.OfflineLibrary
import com.renvevia.shared.OfflinePlaylist
import com.renvevia.shared.OfflineScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class OfflineHomeRowContent(
    private val lib: OfflineLibrary,
    private val context: Context,
    private val scope: CoroutineScope,
    private val screen: OfflineScreen,
    private val progress: SnapshotStateMap<String, String>,
    private val playlist: OfflinePlaylist,
    private val phone: String,
    private val message: MutableState<String?>,
    private val rev: MutableIntState,
    private val status: SnapshotStateMap<String, ScreenStatus>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // The button is disabled while progress holds an entry for this screen's id or when the
        // playlist has no items. The lambda passed to syncScreen increments rev when called.
        Button(onClick = {
            syncScreen(
                progress,
                lib,
                context,
                scope,
                phone,
                message,
                { rev.intValue += 1 },
                status,
                screen
            )
        }, enabled = !progress.containsKey(screen.id) && playlist.items.isNotEmpty()) { Text(stringResource(R.string.offline_send)) }
        TextButton(onClick = {
            scope.launch {
                try {
                    // Only ApiException is caught and its message shown; any other exception
                    // escapes the launched coroutine.
                    withContext(Dispatchers.IO) { OfflineIdentifyCommand(screen, phone, lib).run() }
                } catch (e: ApiException) {
                    message.value = e.message
                }
            }
        }) { Text(stringResource(R.string.cmd_identify)) }
        TextButton(onClick = {
            scope.launch {
                // A failed unpair is ignored; the screen is forgotten locally either way.
                runCatching {
                    withContext(Dispatchers.IO) { clientFor(phone, lib, screen).unpair() }
                }
                // Local cleanup runs even if unpair threw, since runCatching swallows the failure.
                lib.forget(screen.id)
                status.remove(screen.id)
                message.value =
                    context.getString(R.string.offline_forgotten, screen.name)
                // Incremented last, so readers see the library and status map already updated.
                rev.intValue += 1
            }
        }) { Text(stringResource(R.string.offline_forget)) }
    }
}
