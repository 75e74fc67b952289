package com.renvevia.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvevia.shared.PoseInfo

/** Preview panel for a camera game: the pose round or the mirror challenge, on a gradient card. */
@Composable
private fun CameraGamePreview(form: PollDraft, aspectRatio: Float, poses: List<PoseInfo>, isVertical: Boolean) {
    // Clip comes before background so the gradient follows the rounded corners, and padding comes
    // after it so the gradient fills to the edge.
    Box(
        modifier = Modifier.fillMaxWidth().aspectRatio(aspectRatio).clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(listOf(KitScreen.brandDeep, KitScreen.ground))).padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Vertical previews show the second chosen pose when at least two exist, else the first;
        // an empty list or an id not found in poses leaves currentPose null.
        if (form.kind != GameKind.Mirror) {
            // Pose game, shown for every kind other than Mirror.
            val currentPose = poses.firstOrNull { it.id == form.poses.getOrNull(if (isVertical && form.poses.size > 1) 1 else 0) }
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The round count is the number of chosen poses, zero included, and a blank
                // question shows the pose kind label instead.
                Text(
                    "${form.question.ifBlank { stringResource(R.string.game_kind_pose) }} · ${stringResource(R.string.game_preview_round, form.poses.size)}",
                    color = KitScreen.muted, fontSize = 11.sp, maxLines = 1,
                )
                // A null pose falls back to the camera emoji and an empty hint, so the card still
                // renders with no poses chosen.
                Text(currentPose?.label ?: "📸", color = KitScreen.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(currentPose?.hint ?: "", color = KitScreen.muted, fontSize = 11.sp, maxLines = 2)
                // Vertical shows a fixed, larger "3"; horizontal shows the nailed text.
                Text(
                    if (isVertical) "3" else stringResource(R.string.game_preview_nailed),
                    color = KitScreen.goldFill,
                    fontSize = if (isVertical) 34.sp else 20.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        } else {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🙋  🙌  🫶", fontSize = 40.sp, modifier = Modifier.padding(top = 8.dp))
                Text(
                    form.question.ifBlank { stringResource(R.string.game_preview_placeholder) },
                    color = KitScreen.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2,
                )
                Text(stringResource(R.string.game_preview_mirror), color = KitScreen.brand, fontSize = 11.sp)
            }
        }
    }
}
