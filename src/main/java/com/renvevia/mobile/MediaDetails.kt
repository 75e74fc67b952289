/*
 * Shows one media asset in a full-screen dialog and keeps its optimisation state current.
 * MediaDetailsScreen loads a fresh copy of the asset through the session API and renders the asset
 * passed in until that load arrives. While the server reports the asset as queued or working, it
 * reloads on a timer. The preview comes from VideoPlayer for videos or FullImage otherwise, and
 * the status line comes from optimisedText. Editors can retry a failed optimisation, which reloads
 * the asset and notifies the caller through onChanged.
 */
package com.renvevia.mobile

import android.graphics.Bitmap
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvevia.shared.ImageOrientation
import com.renvevia.shared.MediaAsset
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Detail of a single media asset: preview, dimensions/duration/size,
 * optimisation state (with retry on failure), its copies and the screens
 * it plays on.
 */
@Composable
fun MediaDetailsScreen(
  item: MediaAsset,
  onDismiss: () -> Unit,
  onChanged: () -> Unit = {},
) {
  // The session provides the API client, the token, the canEdit flag and the run helper used by
  // the retry button.
  val session = LocalSession.current
  val scope = rememberCoroutineScope()
  // The loader is keyed on item.id, so opening a different asset starts a new load; m falls back
  // to the passed-in item so the dialog has content at once.
  val loader = rememberLoader(item.id) { session.api.getMedia(session.token, item.id) }
  val m = loader.data ?: item
  // Poll every 3 s while the server is still optimising.
  val busy = m.processing == "queued" || m.processing == "working"
  // busy is a captured val, so the loop never exits by itself; it stops when a reload changes
  // busy, which cancels this effect and restarts it with the new key.
  LaunchedEffect(busy) {
    while (busy) {
      delay(3000)
      loader.reload()
    }
  }
  // The string is read during composition because stringResource cannot be called inside the
  // onClick lambda; it is handed to session.run there.
  val msgAgain = stringResource(R.string.media_optimising_again)
  // Full-size dialog: the platform default width is turned off.
  Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
  Surface(
    modifier = Modifier.fillMaxSize()
      .semantics { testTagsAsResourceId = true }
      .testTag("media-details"),
      color = MaterialTheme.colorScheme.background,
    ) {
    Column(
      Modifier.fillMaxSize()
        .statusBarsPadding()
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Fallback title only when the stored title looks auto-generated.
        Text(
          if (Format.looksUntitled(m.title, m.id)) {
            // Only the kind "video" picks the video fallback; every other kind uses the photo
            // fallback.
            stringResource(if (m.kind == "video") R.string.home_untitled_video else R.string.content_untitled_photo)
          } else {
            m.title
          },
          Modifier.weight(1f),
          style = MaterialTheme.typography.titleLarge,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // The dialog needs its own close button.
        KitIconButton(
          icon = UIcons.close,
          description = stringResource(R.string.close),
          tone = KitTone.Neutral,
          onClick = onDismiss,
          modifier = Modifier.testTag("media-details-close"),
        )
      }
      // Preview: an inline video player or the decoded image; a dash when
      // there is no URL at all.
      val url = m.previewUrl ?: m.url
      Box(
        Modifier.fillMaxWidth().padding(top = 8.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(Color.Black)
          .heightIn(min = 180.dp),
        contentAlignment = Alignment.Center,
      ) {
        when {
          url == null -> Text("—", color = Color.White)
          // The player box is fixed at 16:9 whatever the video's real proportions are, and
          // previewUrl is preferred over url when both exist.
          m.kind == "video" -> VideoPlayer(url, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
          else -> FullImage(url)
        }
      }
      // Duration is rounded to the nearest whole second.
      val dims = if (m.width > 0 && m.height > 0) "${m.width}×${m.height}" else null
      // Adding 500 before dividing rounds to the nearest second, so 61499 ms becomes 61 s and
      // 61500 ms becomes 62 s; zero, negative or non-video durations give null.
      val duration = m.durationMs
        .takeIf { it > 0 && m.kind == "video" }
        ?.let { Format.duration((it + 500) / 1000) }
      val size = m.sizeBytes.takeIf { it > 0 }?.let { stringResource(R.string.media_uploaded_size, Format.bytes(it)) }
      // Missing parts drop out, so width 1920 with height 0 gives no dimensions entry; if all
      // three are null the line is empty.
      val info = listOfNotNull(dims, duration, size).joinToString(" · ")
      Text(info, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
      Row(verticalAlignment = Alignment.CenterVertically) {
        // A weight with fill false lets a long status text shrink, so it cannot push the retry
        // button out of the row.
        Text(
          optimisedText(m) ?: stringResource(R.string.media_plays_as_uploaded),
          Modifier.weight(1f, fill = false),
          style = MaterialTheme.typography.bodyMedium,
        )
        // Retry is offered only to editors, and only after the server reports a failure.
        if (session.canEdit && m.processing == "failed") {
          TextButton(onClick = {
            session.run(scope, msgAgain) {
              session.api.optimiseMedia(session.token, m.id)
              loader.reload()
              onChanged()
            }
          }) { Text(stringResource(R.string.retry)) }
        }
      }
      // The reason reported by the server, when it gave one.
      m.processingError?.let { reason ->
        Text(stringResource(R.string.media_why, reason),
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
      // The heading and list are skipped entirely when there are no copies.
      if (m.copies.isNotEmpty()) {
        Section(stringResource(R.string.media_copies))
        m.copies.forEach { c ->
          Text(
            "• ${Format.copyName(c.name)} · ${c.width}×${c.height} · ${Format.bytes(c.sizeBytes)}",
            style = MaterialTheme.typography.bodyMedium,
          )
        }
      }
      if (m.screens.isNotEmpty()) {
        Section(stringResource(R.string.media_plays_on))
        // Which copy each screen plays; without a copy name it is the
        // original upload.
        val original = stringResource(R.string.media_original_upload)
        m.screens.forEach { s ->
          val copyName = Format.copyName(s.copy) ?: original
          // The size suffix is left out when the size is zero or below.
          val size = s.sizeBytes.takeIf { it > 0 }?.let { ", ${Format.bytes(it)}" } ?: ""
          Text("• ${s.name} — $copyName$size", style = MaterialTheme.typography.bodyMedium)
        }
      }
    }
  }
  }
}

/**
 * Section draws a bold heading with extra space above it to separate the lists.
 */
@Composable
private fun Section(s: String) {
  Text(
    s,
    Modifier.padding(top = 16.dp, bottom = 4.dp),
    style = MaterialTheme.typography.titleSmall,
    fontWeight = FontWeight.SemiBold,
  )
}

/**
 * Turns the state from MediaOptimised.of into display text; null means there is nothing to report,
 * and the caller then shows the plays-as-uploaded text.
 */
@Composable
fun optimisedText(m: MediaAsset): String? = when (val o = MediaOptimised.of(m)) {
  is MediaOptimised.Smaller -> stringResource(R.string.media_optimised, Format.bytes(o.fromBytes), Format.bytes(o.toBytes))
  MediaOptimised.Failed -> stringResource(R.string.media_optimise_failed)
  MediaOptimised.Working -> stringResource(R.string.media_optimising)
  null -> null
}

@Composable
private fun FullImage(url: String) {
  // Downloads the image off the main thread and decodes it bounded to
  // 1600×1600; any failure leaves the preview empty.
  val bitmap by produceState<Bitmap?>(null, url) {
    // produceState is keyed on url, so a new URL starts a new download, and nothing is drawn while
    // value is still null.
    value = withContext(Dispatchers.IO) {
      runCatching {
        // The whole response is read into memory before decoding.
        val bytes = URL(url).openStream().use { it.readBytes() }
        ImageOrientation.decode(bytes, 1600, 1600)
      }.getOrNull()
    }
  }
  // The aspect ratio comes from the decoded bitmap, so the image's height follows its real
  // proportions at full width.
  bitmap?.let {
    Image(
      it.asImageBitmap(), null,
      Modifier.fillMaxWidth().aspectRatio(it.width.toFloat() / it.height),
      contentScale = ContentScale.Fit,
    )
  }
}

/**
 * Platform video player: a VideoView with a MediaController for the
 * play/pause/seek controls; playback starts once prepared and stops when
 * the view is released.
 */
@Composable
private fun VideoPlayer(url: String, modifier: Modifier) {
  AndroidView(
    factory = { ctx ->
      VideoView(ctx).apply {
        // Anchoring the controller to the VideoView places its controls over the player.
        setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
        setVideoPath(url)
        // Playback starts automatically only once the stream is prepared; calling start earlier
        // would have nothing loaded.
        setOnPreparedListener { start() }
      }
    },
    modifier = modifier,
    onRelease = { it.stopPlayback() },
  )
}
