package com.renvevia.mobile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.renvevia.shared.MediaAsset
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private fun readAssets(state: MutableState<List<MediaAsset>>) = state.value

private fun readCount(state: MutableIntState) = state.intValue

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>) = state.value

private fun readAsset(state: MutableState<MediaAsset?>) = state.value

private fun readPending(state: MutableState<Pair<MediaAsset, List<String>>?>) = state.value

/** Fills the chat list: queued sends first, then the assets not hidden, then the optional footers. */
private fun LazyListScope.chatItems(
    queued: List<QueuedSend>,
    assets: List<MediaAsset>,
    screens: List<*>?,
    hidden: SnapshotStateList<String>,
    lite: LiteState,
    session: Session,
    scope: CoroutineScope,
    preview: MutableState<MediaAsset?>,
    pending: MutableState<Pair<MediaAsset, List<String>>?>,
    showMore: MutableState<Boolean>,
    limit: MutableIntState,
    onConnect: (String) -> Unit,
) {
    // The "q" prefix keeps queued keys apart from asset ids. Lazy list keys must be unique, so a
    // clash would throw.
    items(queued, key = { "q" + it.id }) { send ->
        QueuedRow(send)
    }
    val visible = assets.filter { it.id !in hidden }
    items(visible, key = { it.id }) { asset ->
        AssetRow(asset, lite, session, scope, preview, pending)
    }
    if (readFlag(showMore)) {
        item(key = "more") {
            MoreRow(limit)
        }
    }
    // An empty (but loaded) screen list means nothing is paired yet.
    if (screens != null && screens.isEmpty()) {
        item(key = "connect") {
            ConnectRow(session, onConnect)
        }
    }
}

/** Hides the asset right away and finishes the removal in the background. */
private fun hide(
    hidden: SnapshotStateList<String>,
    asset: MediaAsset,
    lite: LiteState,
    session: Session,
    context: Context,
): Job {
    // Added before the launch so the row leaves the list at once, without waiting for finishHide
    // to complete.
    hidden.add(asset.id)
    return lite.scope.launch {
        finishHide(session, context, asset, hidden, lite)
    }
}

/** The undoable deletion. True when the undo action is taken within 8 seconds. */
suspend fun undone(
    s: Session,
    message: String,
    undo: String,
): Boolean = withTimeoutOrNull(8000L) {
    // With an Indefinite duration only the 8000 ms timeout ends the wait. On timeout, cancelling
    // showSnackbar removes the snackbar and the null result becomes false, so a dismissal or a
    // timeout both leave the deletion in place.
    val answer = s.snackbar.showSnackbar(
        message = message,
        actionLabel = undo,
        duration = SnackbarDuration.Indefinite,
    )
    answer == SnackbarResult.ActionPerformed
} ?: false

/** Stages a picked or captured media file, surfacing a refusal reason to the snackbar. */
private fun addToQueue(
    context: Context,
    scope: CoroutineScope,
    session: Session,
    uri: Uri,
    macName: String,
) {
    scope.launch {
        // RefusedFile is caught before the general Exception so its own reason reaches the user.
        try {
            SendQueue.add(context, uri, macName)
        } catch (refused: RefusedFile) {
            // A refusal without a message falls back to the generic send-failure text.
            session.snackbar.showSnackbar(refused.message ?: context.getString(R.string.lite_send_failed))
        } catch (_: Exception) {
            // Any other failure while reading or staging the file is reported as unreadable.
            session.snackbar.showSnackbar(
                context.getString(R.string.lite_refused_unreadable),
            )
        }
    }
}

/** Returns a launcher kicking off a camera capture staged on success, asking for the camera permission first. */
@Composable
private fun rememberCamera(onCaptured: (Uri) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The capture result only carries a success flag, so the target URI is kept here to know which
    // file was written.
    val pending = remember { mutableStateOf<Uri?>(null) }
    val captureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        val uri = pending.value
        if (ok && uri != null) onCaptured(uri)
        // Cleared after success and failure alike, so a later result never reuses this URI.
        setCameraUri(pending, null)
    }
    val capture: () -> Unit = remember(context, captureLauncher) {
        {
            val cacheDir = File(context.cacheDir, "camera")
            cacheDir.mkdirs()
            // The millisecond timestamp gives each capture its own file.
            val file = File(cacheDir, "photo-${System.currentTimeMillis()}.jpg")
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
            setCameraUri(pending, uri)
            captureLauncher.launch(uri)
        }
    }
    // A denied request does nothing; capture runs only after a grant.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) capture()
    }
    return remember(context, capture, permissionLauncher) {
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                capture()
            } else {
                permissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }
}
