package com.renvevia.mobile

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.MediaAsset
import com.renvevia.shared.TvLoop
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShowOnTv(
    asset: MediaAsset,
    state: LiteState,
    onDone: () -> Unit,
) {
    val session = LocalSession.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    val tvs = state.tvs ?: emptyList()

    // Remember the last tv_id between showings
    val lastTv = session.store?.getPreference("simple_last_tv")
    // Don't default to a TV that is already showing.
    val already = state.tvsWith(asset.id).map { it.id }.toSet()

    var chosen by remember {
        mutableStateOf<String?>(
            if (tvs.size == 1) tvs[0].id
            else lastTv?.takeIf {
                    // A saved choice is reused only if it is "all" or a listed TV not already
                    // showing this asset. For example, with TVs A, B and C, A already showing and
                    // "A" saved, the choice falls to B. With no TVs it is null, which keeps the
                    // confirm button disabled.
                    sentinel -> sentinel == "all" || (tvs.any { it.id == sentinel } && sentinel !in already)
            } ?: (tvs.firstOrNull { it.id !in already } ?: tvs.firstOrNull())?.id,
        )
    }
    var expanded by remember { mutableStateOf(false) }
    // A loop that a push ran into; it blocks further sending until the user decides
    var loopAsking by remember { mutableStateOf<TvLoop?>(null) }
    var queue by remember { mutableStateOf(emptyList<String>()) }
    var busy by remember { mutableStateOf(false) }

    // Sends the asset to the next queued TV, or finishes when none is left
    fun sendNext(loopDefault: String) {
        if (queue.isEmpty()) { onDone(); return }
        val nextId = queue.first()
        // The head is dropped before launching, so the recursive call from inside the coroutine
        // takes the following TV.
        queue = queue.drop(1)
        scope.launch {
            busy = true
            try {
                val loop = state.pushTo(ctx, session, asset.id, nextId, loopDefault)
                if (loop != null) {
                    // Stop everything until the user decides about the clobbered loop
                    busy = false
                    loopAsking = loop
                } else {
                    // Pushed fine, play the next queued one after a short breath
                    delay(3000)
                    sendNext(loopDefault)
                }
            } catch (e: Exception) {
                // A failed push does not stop the queue. The user is told, and the next TV is
                // tried.
                busy = false
                loopAsking = null
                Toast.makeText(ctx, "Couldn't reach the server.", Toast.LENGTH_LONG).show()
                sendNext(loopDefault)
            }
        }
    }

    // Builds the send order from the choice and starts sending
    val startShow: () -> Unit = remember(session, tvs, onDone, scope, asset, state, ctx) {
        // The chosen value is read when this runs, not when it is remembered, because the lambda
        // captures the state holder. That is why chosen is not a key.
        start@{
            val c = chosen
            val order: List<String> = if (c == "all") {
                tvs.map { it.id }   // all TVs: server-menu order
            } else {
                // A single pick still queues every TV, with the picked one first and the rest in
                // server order.
                listOf(c ?: return@start) + tvs.filter { it.id != c }.map { it.id }
            }

            // The list is empty only when "all" is picked and there are no TVs.
            if (order.isNotEmpty()) {
                // Remember for next time. Only when there are TVs
                session.store?.setPreference("simple_last_tv", chosen)
                queue = order
                // The first push always starts with "none". A loop default is only passed on after
                // the user answers a loop dialog.
                sendNext("none")
            }
        }
    }

    // A single TV needs no picker; sending starts at once, again for a new asset.
    if (tvs.size == 1) {
        // No dialog is shown here. Keying on the asset id restarts the send when a different asset
        // arrives.
        LaunchedEffect(asset.id) { startShow() }
    } else if (loopAsking == null) {
        // The picker is hidden while a loop question is open, so only one dialog shows at a time.
        AlertDialog(
            onDismissRequest = { if (!busy) onDone() },
            title = {},
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = asset.title,
                        color = Ulloo.muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    ExposedDropdownMenuBox(
                        expanded = expanded,
                        onExpandedChange = { expanded = it },
                        modifier = Modifier.padding(top = 12.dp),
                    ) {
                        if (tvs.size > 1) {
                            TextField(
                                value = when (chosen) {
                                    "all" -> stringResource(R.string.lite_all_tvs)
                                    else -> tvs.find { it.id == chosen }?.name ?: stringResource(R.string.lite_tv_fallback)
                                },
                                onValueChange = {},
                                readOnly = true,
                                singleLine = true,
                                label = { Text(stringResource(R.string.lite_which_tv)) },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                                colors = fieldColors(),
                                modifier = Modifier.menuAnchor().fillMaxWidth().testTag("lite-tv"),
                            )
                            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                // All TVs at the top, then TVs not yet showing the asset before those that are
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.lite_all_tvs)) },
                                    onClick = { chosen = "all"; expanded = false },
                                )
                                // sortedBy is stable and false sorts before true, so idle TVs come
                                // first, each group in server order.
                                tvs.sortedBy { it.id in already }.forEach { tv ->
                                    val playing = tv.id in already
                                    DropdownMenuItem(
                                        text = { Text(if (playing) "${tv.name} (playing)" else tv.name) },
                                        onClick = { chosen = tv.id; expanded = false },
                                        enabled = !playing,
                                    )
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = startShow,
                    enabled = chosen != null && !busy,
                    modifier = Modifier.testTag("lite-show-confirm"),
                ) {}
            },
            dismissButton = { TextButton(onClick = onDone, enabled = !busy) {} },
        )
    }

    // Conflict resolution interrupts everything until the user decides.
    val ask = loopAsking
    if (ask != null) {
        // The name is empty when the loop has no default.
        val pushName = ask.default?.name ?: ""
        // The empty dismiss handler forces a choice through one of the two buttons.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.lite_keep_title, ask.screen.name)) },
            text = { Text(stringResource(R.string.lite_keep_desc, ask.screen.name, pushName)) },
            confirmButton = {
                Button(
                    onClick = {
                        loopAsking = null
                        // Keep the loop's default, carry on to the next if queued
                        sendNext(pushName)
                    },
                    enabled = !busy,
                ) {}
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        loopAsking = null
                        sendNext("none")
                    },
                ) {}
            },
        )
    }
}
