/*
 * Renders one card in a TV's loop list: a thumbnail that opens the media, the title with its
 * on-screen time, and a button to take the card off the TV. A seconds edit is written to
 * pendingSec at once so the stepper shows it. A per-media Job in timers then runs saveSeconds,
 * replacing any earlier job for the same media. saveSeconds stores the loop the server returns in
 * state.loops and clears the pending value unless a newer one has replaced it. Taking a card off
 * either calls takeOff with undo or sets takingOff so a confirmation can be shown.
 */
package com.renvevia.mobile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvevia.shared.ApiException
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.LoopEntry
import com.renvevia.shared.MediaAsset
import com.renvevia.shared.PreviewItem
import com.renvevia.shared.TvLoop
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One instance per loop entry. A null asset means a live game: it gets a placeholder preview, a
 * "game" pill and the lite_live_game title. index is zero-based.
 */
internal class LiteTvCardContent(
    private val asset: MediaAsset?,
    private val index: Int,
    private val session: Session,
    private val mediaId: String?,
    private val response: DeviceResponse,
    private val state: LiteState,
    private val context: Context,
    private val undoLabel: String,
    private val entry: LoopEntry,
    private val viewing: MutableState<MediaAsset?>,
    private val pendingSec: SnapshotStateMap<String, Int>,
    private val loop: TvLoop?,
    private val timers: MutableMap<String, Job>,
    private val takingOff: MutableState<LoopEntry?>
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
        // Thumbnail — tap opens the media. Live games and announcements
        // have nothing to open, so they stay static.
        val thumbTap =
            if (asset != null && asset.kind != "announcement") Modifier.clickable(
                onClickLabel = stringResource(R.string.lite_open_media)
            ) { viewing.value = asset }.testTag("lite-tv-thumb-$index")
            else Modifier
        // The width is fixed at 112dp and the aspect ratio is 1.6, so the thumbnail is 70dp tall.
        Box(
            modifier = Modifier
                .width(112.dp)
                .aspectRatio(1.6f)
                .then(thumbTap)
        ) {
            if (asset != null) MediaThumb(m = asset, modifier = Modifier.fillMaxSize())
            else PreviewThumb(item = PreviewItem("game"), modifier = Modifier.fillMaxSize())
            // The badge is one-based, so index 0 shows 1.
            OrderBadge(
                index + 1,
                Modifier.align(Alignment.TopStart).padding(5.dp)
            )
            // The pill appears only beside the game placeholder, never on real media.
            if (asset == null) TypePill(
                "game",
                Modifier.align(Alignment.BottomStart).padding(5.dp)
            )
        }

        // Title and how long the TV keeps this media on screen.
        Column(
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = asset?.title ?: stringResource(R.string.lite_live_game),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // A clip's length is intrinsic, not something the operator
            // edits.
            if (asset?.kind == "video") {
                // Videos show their length read-only.
                VideoLength(entry.showSec)
            } else if (asset != null && mediaId != null) {
                // A showSec of zero or less falls back to the third entry of LiteRules.SECONDS.
                val baseSec = entry.showSec.takeIf { it > 0 } ?: LiteRules.SECONDS[2]
                // An unsaved edit wins over the stored value, so the stepper keeps showing what
                // the operator chose while the save is pending.
                val shown = pendingSec[mediaId] ?: baseSec
                // The id is captured by the lambda and also keys the remember below.
                val id = mediaId
                // The lambda is rebuilt only when one of these keys changes, so the stepper is not
                // handed a new callback on every recomposition.
                val onChange: (Int) -> Unit = remember(
                    id,
                    timers,
                    state,
                    response,
                    session
                ) {
                    { next: Int ->
                        pendingSec[id] = next
                        // Cancelling the previous job restarts the 700ms wait, so rapid taps send
                        // one request, for the last value.
                        timers.remove(id)?.cancel()
                        timers[id] = state.scope.launch {
                            saveSeconds(state, response, session, id, next, pendingSec)
                        }
                    }
                }
                // The stepper can be edited only when the session allows edits and the loop has an
                // id to save against.
                SecondsStepper(
                    seconds = shown,
                    onChange = onChange,
                    modifier = Modifier.testTag("lite-seconds-$index"),
                    editable = session.canEdit && loop?.loopId != null,
                    presets = session.ui.secondsSteps
                )
            } else if (entry.showSec > 0) {
                // Entries without editable media still show a plain label when they carry a
                // positive time.
                Text(
                    text = LiteRules.secondsLabel(entry.showSec),
                    color = Ulloo.muted,
                    fontSize = 13.sp
                )
            }
        }

        // Taking a card off a TV: immediate with an undo when the session
        // offers one, otherwise confirmed first.
        if (session.canEdit && mediaId != null) {
            // The button is shifted 10dp right and 10dp up, so it sits on the card's top-right
            // corner.
            KitIconButton(
                icon = UIcons.close,
                description =
                    stringResource(R.string.kit_take_off_cd, asset?.title ?: "", response.name),
                tone = KitTone.Neutral,
                onClick = {
                    if (session.undoFor("takeOff")) takeOff(
                        response,
                        session,
                        state,
                        context,
                        undoLabel,
                        entry,
                        withUndo = true
                    ) else takingOff.value = entry
                },
                modifier = Modifier.align(Alignment.Top).offset(x = 10.dp, y = (-10).dp)
                    .testTag("lite-take-off-$index")
            )
        }
    }
    }
}

/**
 * Saves a piece's seconds on the TV's loop once the stepper has rested for a moment; a newer value
 * cancels this save first. The loop then comes back from the server with the new length.
 */
internal suspend fun saveSeconds(
    state: LiteState, tv: DeviceResponse, session: Session, mediaId: String, seconds: Int,
    pending: SnapshotStateMap<String, Int>,
) {
    // A newer edit cancels the job here, during the delay, so no request is sent for the
    // superseded value.
    delay(700)
    try {
        // The TV's entry in state.loops is replaced by the loop returned from the server, and
        // state.loops is given a new map.
        state.loops = state.loops + (tv.id to session.api.setLoopItemTime(session.token, tv.id, mediaId, seconds))
        // The equality check keeps newer edits. If 10 was saved while the operator had already
        // stepped to 15, pending still holds 15.
        if (pending[mediaId] == seconds) pending.remove(mediaId)
    } catch (e: ApiException) {
        // After a failure the pending value is dropped, so the stepper falls back to the entry's
        // stored seconds.
        pending.remove(mediaId)
        e.policy?.let(session.onPolicy)
        // An unauthorized error signs the session out. Any other error shows its message in a
        // snackbar, or an empty one if the message is null.
        if (e.isUnauthorized) session.onSignedOut() else session.snackbar.showSnackbar(e.message ?: "")
    }
}
