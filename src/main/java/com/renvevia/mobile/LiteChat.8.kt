package com.renvevia.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.renvevia.shared.ApiException
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.MediaAsset
import com.renvevia.shared.TvLoop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readQueue(state: State<List<QueuedSend>>): List<QueuedSend> = state.value

private fun readInt(state: State<Int>): Int = state.value

private fun readBoolean(state: State<Boolean>): Boolean = state.value

private fun writeAssets(state: MutableState<List<MediaAsset>>, list: List<MediaAsset>) {
    state.value = list
}

private fun writeInt(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeString(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeSelectedAsset(state: MutableState<MediaAsset?>, value: MediaAsset?) {
    state.value = value
}

private fun writePendingSend(
    state: MutableState<Pair<MediaAsset, List<String>>?>,
    value: Pair<MediaAsset, List<String>>?,
) {
    state.value = value
}

internal fun sentMessage(context: Context, d: DeviceResponse, loop: TvLoop): String {
    // This is null when the playing item has no end time, which falls back to the plain busy
    // message.
    val expected = loop.playing.until?.let { Format.clockTime(it) }
    return when {
        // An offline TV is reported as off even when its loop is busy.
        d.status != "online" -> context.getString(R.string.lite_sent_off, d.name)
        loop.playing.busy && expected != null ->
            context.getString(R.string.lite_sent_busy_until, d.name, loop.playing.name, expected)
        loop.playing.busy -> context.getString(R.string.lite_sent_busy, d.name, loop.playing.name)
        else -> context.getString(R.string.lite_sent, d.name, LiteRules.everyMinutes(loop.cycleSec))
    }
}

private fun writeUri(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTvName(state: MutableState<String?>): String? = state.value

private fun writeTvName(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readLoop(state: MutableState<TvLoop?>): TvLoop? = state.value

private fun writeLoop(state: MutableState<TvLoop?>, value: TvLoop?) {
    state.value = value
}

private fun readPendingIds(state: MutableState<List<String>>): List<String> = state.value

private fun writePendingIds(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Sends the asset to the first queued TV, then goes on with the rest of the queue;
// calls onDone once the queue is empty.
internal fun sendNext(
    onDone: () -> Unit,
    scope: CoroutineScope,
    queue: MutableState<List<String>>,
    busy: MutableState<Boolean>,
    tvs: List<DeviceResponse>,
    session: Session,
    asset: MediaAsset,
    state: LiteState,
    context: Context,
    asking: MutableState<TvLoop?>,
    keep: String? = null,
) {
    val current = readPendingIds(queue).firstOrNull()
    // An empty queue, including one emptied by the last send, clears busy and finishes.
    if (current == null) {
        writeBusy(busy, false)
        onDone()
        return
    }
    writeBusy(busy, true)
    scope.launch {
        // Every queued id must be present in tvs, or first throws; that exception is not an
        // ApiException, so the catch below does not handle it.
        val device = tvs.first { it.id == current }
        try {
            val loop = session.api.addToLoop(session.token, current, asset.id, keep = keep)
            state.loops = state.loops + (current to loop)
            // The queue is read again here rather than reused from before the call.
            writePendingIds(queue, readPendingIds(queue).drop(1))
            // The confirmation runs in its own coroutine so it does not delay the next send.
            state.scope.launch { sendConfirmation(session, context, device, loop) }
            // keep is not passed on, so the chosen item applies only to this TV; the next send
            // starts a fresh coroutine only after this one succeeds, so TVs are sent to one at a
            // time.
            sendNext(onDone, scope, queue, busy, tvs, session, asset, state, context, asking)
        } catch (error: ApiException) {
            if (error.code == "choose_keep") {
                // Ask which item to keep, showing the TV's current loop.
                val loop = runCatching { session.api.tvLoop(session.token, current) }.getOrNull()
                    ?: state.loops[current]
                // The queue is not advanced and busy stays true, so resuming retries this same TV
                // with a keep choice.
                writeLoop(asking, loop)
            } else {
                // Signing out ends the whole run without dropping the current id or clearing busy.
                if (error.isUnauthorized) { session.onSignedOut(); return@launch }
                error.policy?.let(session::onPolicy)
                val message = if (error.statusCode == 403) {
                    context.getString(R.string.lite_ask_owner_first, device.name)
                } else {
                    error.message ?: context.getString(R.string.lite_send_failed)
                }
                state.scope.launch { reportSendError(session, message) }
                // A failed TV is dropped and the rest of the queue still goes ahead.
                writePendingIds(queue, readPendingIds(queue).drop(1))
                sendNext(onDone, scope, queue, busy, tvs, session, asset, state, context, asking)
            }
        }
    }
}

// Remembers the chosen TV, queues every target and starts sending.
private fun confirmTargets(
    session: Session,
    tvs: List<DeviceResponse>,
    selectedTv: MutableState<String?>,
    queue: MutableState<List<String>>,
    onDone: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    asset: MediaAsset,
    state: LiteState,
    context: Context,
    asking: MutableState<TvLoop?>,
) {
    session.store?.putPreference("simple_last_tv", selectedTv.value.orEmpty())
    writePendingIds(queue, LiteRules.targets(selectedTv.value, tvs.map { it.id }))
    sendNext(onDone, scope, queue, busy, tvs, session, asset, state, context, asking)
}

// Dismissal is ignored while a send is in progress.
private fun closeIfNotBusy(onDone: () -> Unit, busy: MutableState<Boolean>) {
    if (!readBusy(busy)) onDone()
}

@Composable
internal fun tvLabel(d: DeviceResponse, established: Boolean): String =
    d.name + " · " + stringResource(if (d.status == "online") R.string.lite_on else R.string.lite_off) +
        if (established) " · " + stringResource(R.string.lite_already_on) else ""
