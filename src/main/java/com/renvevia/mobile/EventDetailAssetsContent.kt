/*
 * Renders media assets awaiting review as rows, each with a thumbnail and a label. Sessions that
 * can edit also get approve and reject buttons. Each button launches its action through
 * session.run on the given coroutine scope, passing the loaders that action needs.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.MediaAsset
import com.renvevia.shared.VenueEvent
import kotlinx.coroutines.CoroutineScope

internal class EventDetailAssetsContent(
    private val session: Session,
    private val scope: CoroutineScope,
    private val pending: Loader<List<MediaAsset>>,
    private val photos: Loader<List<MediaAsset>>,
    private val event: Loader<VenueEvent>,
) {
    @Composable
    fun Content(list: List<MediaAsset>) {
        // An empty list shows only this hint, since the forEach below then draws nothing.
        if (list.isEmpty()) EmptyHint(stringResource(R.string.content_none_pending))
        list.forEach { a ->
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // 16 / 10f is float division, giving a 1.6 ratio, so the 96 dp wide thumbnail is
                // 60 dp tall.
                MediaThumb(a, Modifier.width(96.dp).aspectRatio(16 / 10f))
                // Uses title when uploadedBy is null; weight(1f) lets the label take the width
                // left between thumbnail and buttons.
                Text(a.uploadedBy ?: a.title, Modifier.weight(1f).padding(start = 8.dp))
                // Without edit rights no buttons are composed, so the row has only thumbnail and
                // label.
                if (session.canEdit) {
                    // Approve is handed the photos loader as well; reject gets only pending and event.
                    TextButton(onClick = { session.run(scope, block = makeApproveAction(session, a, pending, photos, event)) }, content = ComposableSingletonsEventsTab.approveLabel)
                    TextButton(onClick = { session.run(scope, block = makeRejectAction(session, a, pending, event)) }, content = ComposableSingletonsEventsTab.rejectLabel)
                }
            }
        }
    }
}
