/*
 * Renders one queued send as a card: a 1.6:1 thumbnail area, the title, then a status block picked
 * from the send's state. The thumbnail is decoded off the main thread by loadBitmap, driven by
 * produceState keyed on the file path. The status block's `when` is checked top to bottom.
 * "sending" with a percent shows that percent, "sending" without one shows byte progress, and
 * "failed" shows the error with buttons that call SendQueue by id. Any other state shows a waiting
 * line.
 */
package com.renvevia.mobile

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.util.Size
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.ImageOrientation
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Draws one queued chat send with its thumbnail, title and status line.
@Composable
internal fun QueuedBubble(send: QueuedSend) {
    val context = LocalContext.current
    BubbleFrame {
        // The thumbnail loads asynchronously; it stays null until it is ready.
        val bmp by produceState<Bitmap?>(initialValue = null, send.path) {
            value = loadBitmap(send)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.6f)
                .clip(RoundedCornerShape(10.dp))
                .background(KitScreen.card),
            contentAlignment = Alignment.Center,
        ) {
            // Since loadBitmap yields null on failure, the play icon also stays for files that
            // cannot be read.
            if (bmp == null) {
                Icon(UIcons.playCircle, null, Modifier.size(40.dp), tint = Color.White)
            } else {
                // The delegated property cannot be smart-cast, hence the non-null assertion even
                // after the null check.
                Image(bmp!!.asImageBitmap(), null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Text(send.title, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.titleSmall)
        when {
            // This branch must stay above the plain "sending" one, which only sees sends whose
            // percent is null; a percent of 45 draws the bar at 0.45.
            send.state == "sending" && send.percent != null -> {
                StatusLine("⚙", stringResource(R.string.lite_making_smaller, send.percent!!))
                LinearProgressIndicator(
                    { send.percent!! / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                )
            }
            send.state == "sending" -> {
                // The result is treated as 0–100, so 50 becomes a half-filled bar.
                val pct = LiteRules.percent(send.bytesSent, send.sizeBytes)
                StatusLine("⬆", stringResource(R.string.lite_sending, pct))
                LinearProgressIndicator({ pct / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
            }
            send.state == "failed" -> {
                StatusLine(
                    "⚠",
                    stringResource(R.string.lite_couldnt_send) + (send.error?.let { ": $it" } ?: ""),
                    Ulloo.danger
                )
                // Permanent failures only offer "Remove".
                val retry = !send.permanent
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both actions act on the queue by send.id, and the lambdas run only when
                    // clicked.
                    if (retry) OutlinedButton({ SendQueue.retry(send.id) }) { Text(stringResource(R.string.retry)) }
                    TextButton({ SendQueue.discard(send.id) }) { Text(stringResource(R.string.lite_remove)) }
                }
            }
            else -> StatusLine("🕓", send.error ?: context.getString(R.string.lite_waiting_turn))
        }
    }
}

/** The queued file's picture: the photo itself, or a frame of the video; null when there is none. */
private suspend fun loadBitmap(send: QueuedSend): Bitmap? = withContext(Dispatchers.IO) {
    // Any exception, such as a missing file or an undecodable image, becomes null.
    runCatching {
        val file = File(send.path)
        // The mime prefix alone picks the path, and anything not starting with "video/" is decoded
        // as an image.
        if (send.mime.startsWith("video/")) ThumbnailUtils.createVideoThumbnail(file, Size(640, 400), null)
        else ImageOrientation.decode(file.readBytes(), 640, 640)
    }.getOrNull()
}
