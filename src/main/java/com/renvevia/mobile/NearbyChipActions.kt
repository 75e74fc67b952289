/*
 * Builds the control buttons for one nearby card inside the caller's FlowRow. The send button only
 * records the chosen target in sendTo. The other buttons hand the session, scope, found map and
 * target to act, together with a lambda that runs the stop, identify or sync call. Stop and sync
 * also pass a message, while identify passes none.
 */
package com.renvevia.mobile

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The control chips of a nearby screen's card: send, remove the override
 * (only while one is showing), identify and sync.
 */
@Composable
internal fun FlowRowScope.NearbyChipActions(nearby: Nearby, override: JSONObject?, session: Session, scope: CoroutineScope, context: Context, sendTo: MutableState<Nearby?>, found: SnapshotStateMap<String, Nearby>) {
    // Only the target is stored here, and nothing is sent from this click.
    TextButton({ sendTo.value = nearby }) { Text(stringResource(R.string.send_to_screen)) }
    // Stop is offered only while an override is showing, since it removes that override.
    if (override != null) TextButton({
        act(
            session,
            scope,
            found,
            nearby,
            context.getString(R.string.nearby_stopped),
        ) { it.stop() }
    }) { Text(stringResource(R.string.send_stop)) }
    TextButton({
        // No message string is given, unlike stop and sync.
        act(session, scope, found, nearby) { it.command("identify") }
    }) { Text(stringResource(R.string.cmd_identify)) }
    TextButton({
        act(
            session,
            scope,
            found,
            nearby,
            context.getString(R.string.sync_asked),
        ) { it.command("sync") }
    }) { Text(stringResource(R.string.sync_now)) }
}
