package com.renvevia.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Draws one media asset with its status line, TV list, show and delete actions.
@Composable private fun MediaBubble(
    asset: MediaAsset, state: LiteState, mineId: String?,
    onShow: () -> Unit, onDelete: (() -> Unit)?,
) {
    val s = LocalSession.current
    // Tapping the thumbnail opens the asset's details screen.
    var viewing by remember { mutableStateOf(false) }
    if (viewing) MediaDetailsScreen(asset, onBack = { viewing = false })
    BubbleFrame {
        MediaThumb(
            asset,
            Modifier.fillMaxWidth().aspectRatio(1.6f).then(
                // announcements have no detail view to open
                if (asset.kind == "announcement") Modifier
                else Modifier.clickable { viewing = true }.testTag("lite-thumb-${asset.id}"),
            ),
        )
        Text(asset.title, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.titleSmall)
        // The uploader's name appears only for someone else's upload whose name is known. Your own
        // uploads and unknown users show nothing.
        asset.uploadedByUserId?.takeIf { it != mineId }
            ?.let { state.names[it] }?.let {
                Text(stringResource(R.string.lite_by, it), color = Ulloo.muted, style = MaterialTheme.typography.bodySmall)
            }
        // Still processing more than two minutes after creation counts as slow.
        val slow = (asset.processing == "queued" || asset.processing == "working") &&
            (Format.parseInstant(asset.createdAt)
                ?.let { System.currentTimeMillis() - it.toEpochMilli() } ?: 0L) > 120_000
        // An unparseable createdAt gives 0 ms elapsed, so that asset never counts as slow.
        when {
            // Any processing value other than these two, including an unknown one, reads as ready.
            asset.processing == "queued" || asset.processing == "working" -> StatusLine(
                "⚙",
                stringResource(
                    if (slow) R.string.lite_slow_ready else R.string.lite_getting_ready,
                ),
            )
            else -> StatusLine("✓", stringResource(R.string.lite_ready), Ulloo.good)
        }
        val tvs = state.tvsWith(asset.id)
        if (tvs.isNotEmpty()) {
            FlowRow(
                Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                tvs.forEach { tv ->
                    val onThis = tv.activeIds().contains(asset.id)
                    MediaBubbleTvs(tv, onThis)
                }
            }
        }
        // Show stays offered while some TV doesn't have the asset yet.
        val tvList = state.tvs.orEmpty()
        // An empty TV list also counts as all on TVs, so no Show button appears when there are no
        // TVs.
        val allOnTvs = tvs.size >= tvList.size
        // Ready assets can be shown, and so can slow non-video assets. A video still queued or
        // working never offers Show, however long it takes. Users without edit rights never see
        // the button.
        val showable = s.canEdit && (asset.processing !in listOf("queued", "working") || slow && asset.kind != "video")
        Row(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showable && !allOnTvs) {
                val label = when {
                    // name the TV when there's only one
                    tvList.size == 1 -> stringResource(R.string.lite_show_on_one, tvList[0].name)
                    slow -> stringResource(R.string.lite_show_anyway)
                    else -> stringResource(R.string.lite_show_on_tv)
                }
                Button(
                    onClick = onShow,
                    modifier = Modifier.heightIn(min = 48.dp).testTag("lite-show"),
                ) {
                    Text(label)
                }
            }
            // A null onDelete hides the delete button.
            onDelete?.let {
                KitIconButton(UIcons.delete, stringResource(R.string.delete), KitTone.Danger, it)
            }
        }
    }
}
