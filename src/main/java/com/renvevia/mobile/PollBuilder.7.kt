package com.renvevia.mobile

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvevia.shared.PoseInfo

private val answerColors = KitAnswers.colors

/**
 * A mock TV in the given aspect ratio whose sample bars animate. Trivia hides the live answer;
 * camera games (Pose, Mirror) are drawn by CameraGamePreview instead.
 */
@Composable
private fun TvPreview(
    draft: PollDraft,
    aspecctRatio: Float = 16f / 9f,
    poseWatched: List<PoseInfo> = emptyList(),
) {
    val transition = rememberInfiniteTransition(label = "votes")
    // Runs 0 to 1 over 2200 ms and then back, with no end. It is made before the camera branch so
    // both previews share one wobble.
    val wobble by
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "wobble",
        )

    if (draft.kind == GameKind.Pose || draft.kind == GameKind.Mirror) {
        // The boolean flips each time wobble crosses the midpoint, which is about once per 2.2 s
        // sweep.
        CameraGamePreview(draft, aspecctRatio, poseWatched, wobble > 0.5f)
        return
    }

    val live = draft.filledOptions
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .aspectRatio(aspecctRatio)
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.linearGradient(listOf(KitScreen.ground, KitScreen.brandDeep))),
    ) {
        Row(modifier = Modifier.fillMaxSize().padding(12.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    text = draft.question.ifBlank { stringResource(R.string.game_preview_placeholder) },
                    color = if (draft.question.isBlank()) KitScreen.muted else KitScreen.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                when (draft.kind) {
                    // The requests preview ignores the draft's options and lists fixed sample
                    // tracks. A "×n" suffix is added only when a track has more than one vote.
                    GameKind.Requests-> sampleRequests.forEachIndexed { index, (track, votes) ->
                        Text(
                            text = "${index + 1}. $track" + if (votes > 1) "  ×$votes" else "",
                            color = KitScreen.ink,
                            fontSize = 12.sp,
                        )
                    }

                    else-> {
                        // Only the first six filled options are drawn, one for each entry in
                        // sampleShares.
                        live.take(6).forEachIndexed { index, option ->
                            val wobbleShare = sampleShares.getOrElse(index) { 0.02f } + (if (index % 2 == 0) 0.06f else -0.04f) * wobble
                            // The clamp keeps every bar between 2% and 95%. At index 5, 0.02 -
                            // 0.04 gives -0.02, which is raised back to 0.02.
                            val share = wobbleShare.coerceIn(0.02f, 0.95f)
                            // The mark is matched by trimmed text, not by position in live. A
                            // correct index outside options gives null from getOrNull, so no
                            // option is marked.
                            val correct = draft.kind == GameKind.Trivia &&
                                draft.options.getOrNull(
                                    draft.correct
                                )?.trim() == option
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                LetterBadge(index, 18)
                                Text(
                                    text = option + if (correct) "  ✓" else "",
                                    color = KitScreen.ink,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.width(78.dp).padding(start = 5.dp),
                                )
                                Box(
                                    modifier =
                                        Modifier.weight(1f).height(9.dp).clip(RoundedCornerShape(5.dp))
                                            .background(KitScreen.line),
                                ) {
                                    Box(
                                        modifier =
                                            Modifier.fillMaxHeight().fillMaxWidth(share)
                                                .background(answerColors[index % answerColors.size]),
                                    )
                                }
                                // The percentage is truncated, not rounded: a share of 0.455 shows
                                // as 45%.
                                Text(" ${(share * 100).toInt()}%", color = KitScreen.muted, fontSize = 10.sp)
                            }
                        }
                        // The footer appears only when at least one option is filled.
                        if (live.isNotEmpty()) {
                            val votes =
                                if (draft.kind ==
                                    GameKind.Trivia
                                ) {
                                    // Trivia shows no vote count, so the preview does not hint at
                                    // the answer.
                                    stringResource(R.string.game_preview_answer_hidden)
                                } else {
                                    // The count is a fixed sample figure of 48, not a real tally.
                                    stringResource(R.string.game_preview_votes, 48)
                                }
                            Text(
                                text = votes + if (draft.handsUp) " · " + stringResource(R.string.game_preview_hands) else "",
                                color = KitScreen.muted,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
            Column(
                modifier = Modifier.padding(start = 10.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                FakeQr(draft.question, Modifier.size(64.dp))
                Text(
                    text =
                        stringResource(
                            if (draft.kind ==
                                GameKind.Requests
                            ) {
                                R.string.game_preview_scan_requests
                            } else {
                                R.string.game_preview_scan
                            },
                        ),
                    color = KitScreen.ink,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/**
 * There are six entries, matching the take(6) limit on drawn options.
 */
private val sampleShares = listOf(0.42f, .27f, .17f, .09f, .03f, .02f)
private val sampleRequests = listOf("Kesariya" to 3, "Tum Hi Ho" to 2, "Kala Chashma" to 1)
