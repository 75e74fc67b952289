/*
 * Renders one guest's cast card from state the caller holds, and sends commands to the TV through
 * act. The status JSON decides what appears: until it arrives, only the name and a connecting line
 * show; once it is known, the card adds the picker, size warning, duration chips and send button,
 * plus a stop button while the status holds a "showing" object. Both buttons go through act, which
 * sets busy so the controls disable, stores the returned message or the ApiException text, and
 * then refreshes status, which recomposes the card.
 */
package com.renvevia.mobile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvevia.shared.ApiException
import com.renvevia.shared.CastInvite
import com.renvevia.shared.LocalClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The body of one guest cast card: the name, the TV's current state,
 * and once a status is known, the file picker, the how-long presets,
 * the send button and, while something is showing, the stop button.
 */
@Composable
fun GuestCastCardContent(
    invite: CastInvite,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    context: Context,
    status: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    file: MutableState<Uri?>,
    minutes: MutableState<Int>,
    inviteState: MutableState<CastInvite>,
    error: MutableState<String?>,
    message: MutableState<String?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val state = status.value

        // A blank or missing "name" becomes null through ifBlank, so the title falls back to
        // invite.name, and then to invite.host if that is blank too.
        Text(
            state?.optString("name")?.ifBlank { null } ?: invite.name.ifBlank { invite.host },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )

        val showing = state?.optJSONObject("showing")
        // Branch order matters: a busy TV hides any "showing" line, and with no status and no busy
        // flag no state line appears at all.
        when {
            // Still connecting: no status yet.
            state == null && busy.value -> Text(
                stringResource(R.string.cast_connecting),
                style = MaterialTheme.typography.bodySmall,
            )
            // optBoolean yields false when the key is absent, so only an explicit true counts as
            // busy.
            state?.optBoolean("busy") == true -> Text(
                stringResource(R.string.cast_busy),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            showing != null -> Text(
                stringResource(
                    R.string.cast_showing,
                    showing.optString("title"),
                    clockOf(showing.optString("expiresAt")),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (state != null) {
            OutlinedButton(
                onClick = { picker.launch(arrayOf("image/*", "video/*")) },
                enabled = !busy.value,
            ) { PickLabel(file, context) }

            // remember(uri) reads the size once per picked file and reads it again only when a
            // different uri is chosen.
            file.value?.let { uri ->
                val size = remember(uri) { sizeOf(context, uri) }
                WifiMediaWarning(size)
            }

            Text(stringResource(R.string.send_how_long), style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                MinuteChips(minutes)
            }

            // stringResource is composable, so these texts are read here during composition; the
            // onClick lambda and the IO block cannot call it.
            val sent = stringResource(R.string.cast_sent)
            val stopped = stringResource(R.string.cast_stopped)
            // The button is disabled until a file is picked, and the let still skips the send if
            // file.value is null.
            Button(
                onClick = {
                    file.value?.let { uri ->
                        act(scope, inviteState, busy, error, message, status) { c ->
                            sendFile(context, c, uri, minutes.value)
                            // This returned text is what act puts into message on success.
                            sent
                        }
                    }
                },
                enabled = !busy.value && file.value != null,
            ) { SendLabel(busy) }

            // The stop button exists only while the last fetched status reports something showing.
            if (showing != null) {
                TextButton(
                    onClick = {
                        act(scope, inviteState, busy, error, message, status) { c ->
                            c.stop()
                            stopped
                        }
                    },
                    enabled = !busy.value,
                ) { NearbyScreensStopLabel(this) }
            }
        }
    }
}

/**
 * Runs [block] on the invite's TV off the main thread and shows the message it returns, or the
 * error; then re-reads the TV's status.
 */
internal fun act(
    scope: CoroutineScope,
    invite: MutableState<CastInvite>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    status: MutableState<JSONObject?>,
    block: (LocalClient) -> String,
) {
    // Busy is set before launching so every control disables on the next recomposition, and a
    // stale error is cleared; the previous message is left as it is.
    busy.value = true; error.value = null
    scope.launch {
        try {
            // invite.value is read when each step runs, so it uses the latest invite rather than
            // the one current at the click.
            message.value = withContext(Dispatchers.IO) { runOnClient(invite.value, block) }
            // Status is re-read only after block succeeds; if either step throws ApiException, the
            // rest is skipped and status keeps its old value.
            status.value = withContext(Dispatchers.IO) { fetchStatus(invite.value) }
        } catch (e: ApiException) {
            error.value = e.message
        } finally {
            // Runs after success or failure, so the controls re-enable either way.
            busy.value = false
        }
    }
}

/** The picked file's name, or the call to pick one. */
@Composable
private fun PickLabel(file: MutableState<Uri?>, context: Context) {
    // Only the first part of the pair from describe is shown.
    Text(file.value?.let { describe(context, it).first } ?: stringResource(R.string.send_pick_file))
}

@Composable
private fun SendLabel(busy: MutableState<Boolean>) {
    // The label reads "sending" for as long as any act on this card is running, stop included.
    Text(stringResource(if (busy.value) R.string.send_sending else R.string.send_now))
}

/** How long the guest's file shows: the presets a guest may pick. */
@Composable
private fun MinuteChips(minutes: MutableState<Int>) {
    // A chip is selected only when minutes equals its preset exactly, so a value such as 30 leaves
    // both chips unselected.
    listOf(15 to R.string.cast_15_min, 60 to R.string.cast_1_hour).forEach { (m, label) ->
        FilterChip(minutes.value == m, { minutes.value = m }, label = { Text(stringResource(label)) })
    }
}
