/*
 * Shared Compose pieces and helpers for the mobile screens. rememberLoader runs a suspend fetch
 * inside a LaunchedEffect and stores the outcome in a Loader; Loaded then shows a spinner, an
 * error with Retry, or the content. The media helpers fetch a file's bytes, write them under the
 * cache directory and pass them to other apps through a FileProvider URI. Thumbnails go from
 * thumbOf, which makes relative URLs absolute against BackendConfig.BASE_URL, to ThumbImage, which
 * calls loadThumb on the IO dispatcher. loadThumb checks the memory LruCache, then ThumbStore,
 * then the network. MediaThumb and PreviewThumb pick between that image path, announcement text
 * and fixed glyphs.
 */
package com.renvevia.mobile

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.format.Formatter
import android.util.LruCache
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.renvevia.shared.ApiClient
import com.renvevia.shared.ApiException
import com.renvevia.shared.BackendConfig
import com.renvevia.shared.ImageOrientation
import com.renvevia.shared.MediaAsset
import com.renvevia.shared.PreviewItem
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The first size limit passed to ImageOrientation.decode in loadThumb; the second limit is passed
 * as Int.MAX_VALUE.
 */
private const val THUMB_PX = 480

/** The signed-in session, read by [rememberLoader]. */
val LocalSession = staticCompositionLocalOf<Session> { error("no session") }

/** Loads via [load] on first show, whenever [keys] change and on reload,
 *  keeping the result in the remembered loader. */
@Composable
fun <T> rememberLoader(vararg keys: Any?, load: suspend () -> T): Loader<T> {
    // CompositionLocals can only be read during composition, so the session is captured here for
    // use inside the effect's coroutine.
    val s = LocalSession.current
    // When any key changes, a fresh Loader with no data replaces the old one, so Loaded shows the
    // spinner again instead of results for the old keys.
    val loader = remember(*keys) { Loader<T>() }
    // A change of loader instance or of its generation cancels a running load and starts a new
    // one. Data is not cleared first, so earlier content stays visible while the refetch runs.
    LaunchedEffect(loader, loader.generation) {
        try {
            // On success the error is cleared after the data is stored. On failure data keeps its
            // previous value, and because Loaded checks data first, old content still wins over
            // the new error.
            loader.data = load()
            loader.error = null
        } catch (e: ApiException) {
            // Any policy on the exception reaches the session, whether or not the error is also an
            // unauthorized one.
            e.policy?.let { s.onPolicy(it) }
            // An unauthorized error signs the user out and leaves error unset, so with no earlier
            // data Loaded keeps showing the spinner.
            if (e.isUnauthorized) s.onSignedOut()
            else loader.error = e.message
        }
    }
    return loader
}

/** Shared data-screen shell: progress / retryable error / content. */
@Composable
fun <T> Loaded(loader: Loader<T>, content: @Composable (T) -> Unit) {
    // Copied to a local so the null check can smart-cast; data is a mutable property and cannot be
    // smart-cast directly.
    val value = loader.data
    // Order of checks: content when any data exists, else the error, else progress.
    when {
        value != null -> content(value)
        loader.error != null -> Column(
            Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(loader.error!!, color = MaterialTheme.colorScheme.error)
            // Retry calls loader.reload(); rememberLoader's effect reruns only when
            // loader.generation changes.
            TextButton(onClick = { loader.reload() }) { Text("Retry") }
        }
        else -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}

/**
 * Caller's modifier comes first and the fixed vertical padding is added after it.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(top = 20.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

@Composable
fun EmptyHint(text: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Column(Modifier.padding(vertical = 12.dp)) {
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The button needs both a label and a callback; with only one of them, just the text is
        // shown.
        if (action != null && onAction != null) {
            OutlinedButton(onClick = onAction, modifier = Modifier.padding(top = 8.dp)) { Text(action) }
        }
    }
}

/** Opens the privacy policy page. */
@Composable
fun PrivacyLink(modifier: Modifier = Modifier) {
    val uriHandler = LocalUriHandler.current
    val privacyUrl = stringResource(R.string.privacy_url)

    // runCatching drops any exception from openUri, for example when no app can handle the link,
    // so the tap just does nothing.
    TextButton(
        onClick = { runCatching { uriHandler.openUri(privacyUrl) } },
        modifier = modifier,
    ) { Text(stringResource(R.string.privacy_policy)) }
}

/** Opens the account deletion page. */
@Composable
fun DeleteAccountLink(modifier: Modifier = Modifier) {
    val uriHandler = LocalUriHandler.current
    val deleteUrl = stringResource(R.string.delete_account_url)

    // The same pattern as PrivacyLink: a failure to open the link is swallowed.
    TextButton(
        onClick = { runCatching { uriHandler.openUri(deleteUrl) } },
        modifier = modifier,
    ) { Text(stringResource(R.string.delete_account)) }
}

@Composable
fun WifiMediaWarning(size: Long?, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.wifi_media_warning_title),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
        Text(
            stringResource(R.string.wifi_media_warning),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
        // A null, zero or negative size hides the size line, leaving only the title and warning
        // text.
        if (size != null && size > 0) {
            // Formatter gives a short, locale-aware size string with a unit, which is filled into
            // the wifi_media_size string.
            val human = Formatter.formatShortFileSize(LocalContext.current, size)
            Text(
                stringResource(R.string.wifi_media_size, human),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
}

/** The selected file's byte size, when the picker knows it. */
fun sizeOf(ctx: Context, uri: Uri): Long? = runCatching {
    // Queries only the SIZE column; use closes the cursor. It yields null when there is no row or
    // the column is null, and any exception also becomes null through getOrNull.
    ctx.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)
        ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }
}.getOrNull()

/** The picked file's display name and MIME type; the type comes from its name when the provider has none. */
fun describe(ctx: Context, uri: Uri): Pair<String, String> {
    // Falls back to the name "file" when SendQueue finds no display name.
    val name = SendQueue.displayName(ctx, uri) ?: "file"
    // The resolver's type is preferred; SendQueue.guessMime is used only when the resolver returns
    // null.
    return name to (ctx.contentResolver.getType(uri) ?: SendQueue.guessMime(name))
}

/** The media's bytes, fetched from its URL. */
suspend fun ApiClient.fetchMediaBytes(userToken: String, mediaId: String): ByteArray {
    // The media record is fetched first and its URL made absolute. With no URL it throws
    // ApiException with code -1, which callers see like an API failure.
    val url = absolute(getMedia(userToken, mediaId).url) ?: throw ApiException(-1, "This has no file.")
    // The whole file is read into memory on the IO dispatcher; the stream is closed by use.
    return withContext(Dispatchers.IO) { URL(url).openStream().use { it.readBytes() } }
}

/** Hands a media file to another app: [Intent.ACTION_VIEW] opens it, [Intent.ACTION_SEND] shares it. */
fun handOn(ctx: Context, a: MediaAsset, bytes: ByteArray, action: String) {
    // The MIME type comes from the asset URL (empty when null) and its kind, then chooses both the
    // file extension and the intent type.
    val mime = PhoneAlbum.mimeOf(a.url.orEmpty(), a.kind)
    // One cache file per media id, under cacheDir/media. The extension comes from the MIME type,
    // or .bin when Android knows none. Repeated calls overwrite it.
    val file = File(ctx.cacheDir, "media/${a.id}." + (MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"))
    // Creates the media subfolder on first use; writeBytes would fail if it were missing.
    file.parentFile?.mkdirs()
    file.writeBytes(bytes)
    // The authority packageName + ".files" must match a FileProvider declared in the manifest, and
    // that provider's paths must cover the cache media folder, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
    // Grants the receiving app read access to the content URI; without it the other app cannot
    // open the file.
    val intent = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // SEND puts the URI in EXTRA_STREAM with a type, while VIEW puts it in the intent data
    // together with the type.
    if (action == Intent.ACTION_SEND) intent.setType(mime).putExtra(Intent.EXTRA_STREAM, uri) else intent.setDataAndType(uri, mime)
    // NEW_TASK lets this start from a non-Activity context; the asset title becomes the chooser
    // title.
    ctx.startActivity(Intent.createChooser(intent, a.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

/** A clock such as "18:00", typed as text. */
@Composable
fun TimeField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, isError: Boolean = false) {
    // Only a placeholder hint; nothing here checks the format, and isError comes from the caller.
    OutlinedTextField(value, onChange, modifier, label = { Text(label) }, placeholder = { Text("18:00") }, isError = isError, singleLine = true)
}

/** An ISO date such as "2026-12-31", typed as text. */
@Composable
fun DateField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, isError: Boolean = false) {
    OutlinedTextField(value, onChange, modifier, label = { Text(label) }, placeholder = { Text("2026-12-31") }, isError = isError, singleLine = true)
}

/** Colored dot for status strings. */
@Composable
fun StatusDot(status: String) {
    // Known good and bad states get their own colours; any other string, including empty or
    // unknown ones, falls back to the warning colour.
    val color = when (status) {
        "succeeded", "online", "approved" -> Ulloo.good
        "failed", "rejected", "offline" -> Ulloo.danger
        else -> KitDaylight.warn
    }
    Box(Modifier.size(10.dp).clip(CircleShape).background(color))
}

@Composable
fun Chip(text: String, color: Color = MaterialTheme.colorScheme.secondaryContainer) {
    // RoundedCornerShape(50) means 50 percent corners, which gives a pill shape.
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        fontSize = 12.sp,
    )
}

/** Single-field text input dialog; onConfirm gets the trimmed text. */
@Composable
fun TextFieldDialog(
    title: String,
    label: String,
    initial: String = "",
    confirm: String,
    singleLine: Boolean = true,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so initial is read only when the dialog first composes; later changes
    // to initial do not reset the text.
    var value by remember { mutableStateOf(initial) }
    // Confirm stays disabled while the text is blank. When confirmed it calls onConfirm and then
    // onDismiss, so callers close the dialog in onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = value.isNotBlank(),
                onClick = {
                    onConfirm(value.trim())
                    onDismiss()
                },
            ) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                label = { Text(label) },
                singleLine = singleLine,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}

/** Generic single-select picker dialog. */
@Composable
fun <T> PickerDialog(
    title: String,
    items: List<T>,
    label: (T) -> String,
    empty: String,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button; choosing a row picks it and closes the dialog, and Cancel only
    // closes it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            if (items.isEmpty()) Text(empty)
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                // Calls onPick before onDismiss, so the caller gets the choice before it hides the
                // dialog.
                items(items) { item ->
                    TextButton(onClick = {
                        onPick(item)
                        onDismiss()
                    }) { Text(label(item)) }
                }
            }
        },
    )
}

// In-memory thumbnail cache, in front of ThumbStore.
private val thumbCache = LruCache<String, Bitmap>(64)

/**
 * Lookup order is memory, then ThumbStore, then the network; a ThumbStore hit is also put into
 * memory. The LruCache has no sizeOf override, so its limit of 64 counts bitmaps. Failures are not
 * cached, so a later call tries the network again.
 */
internal fun loadThumb(url: String): Bitmap? {
    thumbCache.get(url)?.let { return it }
    ThumbStore.get(url)?.let { thumbCache.put(url, it); return it }
    val bytes = try {
        // Blocking network read; ThumbImage calls this on Dispatchers.IO.
        URL(url).openStream().use { it.readBytes() }
    } catch (_: Exception) {
        return null // unreachable or missing: soft miss
    }
    return try {
        // A null decode caches nothing and returns null. A decoded bitmap goes into both caches so
        // later calls skip the network.
        ImageOrientation.decode(bytes, THUMB_PX, Int.MAX_VALUE)?.also {
            thumbCache.put(url, it)
            ThumbStore.put(url, it)
        }
    } catch (_: Exception) {
        null // undecodable: same soft miss, no crash
    }
}

/**
 * A URL starting with "/" is prefixed with BackendConfig.BASE_URL, so "/m/1.jpg" becomes BASE_URL
 * + "/m/1.jpg"; other strings are returned unchanged and null gives null.
 */
private fun absolute(url: String?): String? {
    if (url == null) return null
    return if (url.startsWith("/")) BackendConfig.BASE_URL + url else url
}

/** Best preview URL for an item with the given kind.
 *  Images fall back to their full URL when no thumb exists;
 *  other kinds only use their thumb. */
private fun thumbOf(kind: String, thumbUrl: String?, url: String?): String? =
    absolute(thumbUrl) ?: if (kind == "image") absolute(url) else null

/** Thumbnail for [url], seeded from the in-memory cache and loaded
 *  off the main thread when the cache has nothing. */
@Composable
private fun ThumbImage(url: String?, video: Boolean, badge: Boolean = true) {
    // Seeding the state from the memory cache lets a cached thumb appear on the first frame with
    // no blank flash.
    val bmp by produceState(thumbCache.get(url.orEmpty()), url) {
        // The state outlives a change of url, so it restarts from that url's cached thumb. Only
        // load when nothing was cached, and only if there is a URL.
        value = thumbCache.get(url.orEmpty())
        if (value == null) {
            // With no URL the value stays null; a failed load also returns null, so the video
            // glyph or an empty box stays.
            value = url?.let { withContext(Dispatchers.IO) { loadThumb(it) } }
        }
    }
    // The image is drawn first, so the play icons that follow sit on top of it in the caller's
    // Box.
    bmp?.let {
        Image(
            it.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
    when {
        // A video with no frame: a play glyph in place of the image.
        video && bmp == null -> Icon(
            UIcons.playCircle,
            contentDescription = null,
            tint = KitScreen.ink,
            modifier = Modifier.size(28.dp),
        )
        // A video frame is showing: a small play badge in the corner.
        video && badge -> Box(
            Modifier.fillMaxSize().padding(6.dp),
            contentAlignment = Alignment.BottomStart,
        ) {
            Icon(
                UIcons.playCircle, contentDescription = null, tint = KitScreen.ink,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}

/** Catalog thumb: image or video preview, or a text preview for
 *  announcements, with an optional kind pill. */
@Composable
fun MediaThumb(m: MediaAsset, modifier: Modifier = Modifier, showType: Boolean = true) {
    // Clips and fills the square with the card colour so the image, text or glyph inside shares
    // one rounded frame.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(KitScreen.card),
        contentAlignment = Alignment.Center,
    ) {
        // Announcements are drawn as their text on their own colours. Every other kind, including
        // unknown ones, goes through ThumbImage.
        when (m.kind) {
            "announcement" -> Box(
                Modifier.fillMaxSize()
                    .background(parseHex(m.bgColor, KitScreen.ground))
                    .padding(6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    m.text.orEmpty(),
                    color = parseHex(m.textColor, Color.White),
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                )
            }

            else -> {
                // The badge flag is the inverse of showType, so a video gets either the corner
                // play badge or the type pill, not both.
                ThumbImage(
                    thumbOf(m.kind, m.thumbUrl, m.url),
                    m.kind == "video",
                    !showType,
                )
            }
        }
        // The pill is added last, so it sits over the bottom-left corner of the preview.
        if (showType) TypePill(m.kind, Modifier.align(Alignment.BottomStart).padding(5.dp))
    }
}

/** Preview square for a [PreviewItem], or a dash when there is none. */
@Composable
fun PreviewThumb(item: PreviewItem?, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(KitScreen.card),
        contentAlignment = Alignment.Center,
    ) {
        when (item?.kind) {
            // A missing item shows a dash. Games show a die, image and video use ThumbImage with
            // its default badge, and any other kind gets a play icon.
            null -> Text("—", color = KitScreen.muted, fontSize = 20.sp)
            "announcement" -> Box(
                Modifier.fillMaxSize()
                    .background(parseHex(item.bgColor, KitScreen.ground))
                    .padding(6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    item.text.orEmpty(),
                    color = parseHex(item.textColor, Color.White),
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                )
            }

            "game" -> Text("🎲", fontSize = 26.sp)
            "image", "video" -> {
                ThumbImage(
                    thumbOf(item.kind, item.thumbUrl, item.url),
                    item.kind == "video",
                )
            }

            else -> Icon(
                UIcons.playCircle,
                contentDescription = null,
                tint = KitScreen.ink,
                modifier = Modifier.size(26.dp),
            )
        }
    }
}

/**
 * Format.hexColor's result has its first character dropped and the rest read as base 16. OR with
 * 0xFF000000 forces full opacity, so "#17533F" would become 0xFF17533F. When hexColor returns
 * null, the fallback is used.
 */
fun parseHex(hex: String?, fallback: Color): Color {
    val h = Format.hexColor(hex.orEmpty()) ?: return fallback
    return Color(h.substring(1).toLong(16) or 0xFF000000L)
}

/** A label/value helper row. */
@Composable
fun Row2(left: @Composable () -> Unit, right: @Composable () -> Unit) {
    // SpaceBetween pushes the left content to the start edge and the right content to the end.
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        left()
        right()
    }
}

/** The colours a notice can have, as hex. */
val announcementColors = listOf("#17533F", "#101828", "#B3261E", "#1565C0", "#8A6100", "#6B3FA0")

/** Opens the share sheet with [text]. */
fun share(context: Context, text: String) {
    // A plain-text share with the text in EXTRA_TEXT.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The chooser has no title. NEW_TASK allows a non-Activity context, and runCatching drops any
    // failure to start it.
    runCatching { context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
