/*
 * Keeps a phone-side copy of sent media, taken from a file, downloaded from a URL, or drawn as a
 * notice picture. All three paths go through save. It checks the on/off preference, builds a file
 * name with an extension, and writes on the IO dispatcher: through MediaStore on Android 10 and
 * later, or into an app directory otherwise. The result is false when copies are turned off or
 * when any step fails, and true once the bytes are written.
 */
package com.renvevia.mobile

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.renvevia.shared.LocalStore
import com.renvevia.shared.OfflineLibrary
import java.io.File
import java.io.OutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A copy of what is sent, kept on the phone: in its gallery (Android 10 and later) or else in an
 * album inside the app. The switch is kept in [LocalStore]; on unless turned off.
 */
object PhoneAlbum {
    private const val KEY = "phone_album"

    /**
     * Anything but "off" counts as on, including a missing preference. A null store also gives
     * true, because null is not "off".
     */
    fun isOn(store: LocalStore?): Boolean = store?.getPreference(KEY) != "off"

    fun set(store: LocalStore?, on: Boolean) {
        // With a null store nothing is saved, and isOn then keeps reporting on.
        store?.putPreference(KEY, if (on) "on" else "off")
    }

    /** Whether copies go to the phone's gallery rather than the app's own album. */
    val inGallery: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** The type of the file at [url] by its extension, as [SendQueue] reads names; else by [kind]. */
    fun mimeOf(url: String, kind: String): String =
        SendQueue.guessMime(url.substringBefore('?')).takeUnless { it == "application/octet-stream" }
            ?: if (kind == "video") "video/mp4" else "image/jpeg"

    suspend fun saveFile(context: Context, store: LocalStore?, title: String, mime: String, file: File): Boolean =
        save(context, store, title, mime) { out -> file.inputStream().use { it.copyTo(out) } }

    /**
     * The download happens inside save, on the IO dispatcher, so calling this from the main thread
     * is fine.
     */
    suspend fun saveFromUrl(context: Context, store: LocalStore?, title: String, mime: String, url: String): Boolean =
        save(context, store, title, mime) { out -> URL(url).openStream().use { it.copyTo(out) } }

    /** A notice is drawn as a 1920×1080 picture: its text centred on its colour. */
    suspend fun saveNotice(context: Context, store: LocalStore?, title: String, text: String, bg: Int, fg: Int): Boolean =
        save(context, store, title, "image/png") { out -> notice(text, bg, fg).compress(Bitmap.CompressFormat.PNG, 100, out) }

    private fun notice(text: String, bg: Int, fg: Int): Bitmap {
        // The picture is a fixed 1920 by 1080 pixels, whatever the length of the text.
        val bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(bg)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = fg; textSize = 72f }
        // The text wraps at 1600 pixels. Translating by 160 leaves equal 160-pixel margins: 160 +
        // 1600 + 160 = 1920.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, 1600).setAlignment(Layout.Alignment.ALIGN_CENTER).build()
        // This centres the text block vertically. For example, a layout 216 pixels high starts at
        // (1080 − 216) / 2 = 432.
        canvas.translate(160f, (1080 - layout.height) / 2f)
        layout.draw(canvas)
        return bitmap
    }

    private suspend fun save(context: Context, store: LocalStore?, title: String, mime: String, write: (OutputStream) -> Unit): Boolean =
        withContext(Dispatchers.IO) {
            // The switch is checked before any I/O, so when copies are off nothing is read or
            // downloaded.
            if (!isOn(store)) return@withContext false
            val video = mime.startsWith("video/")
            // Every character other than a letter, digit, space, underscore or hyphen becomes "_".
            // The name is then cut to 60 characters, and a blank result becomes "media". For
            // example, "" gives "media", while "!!!" gives "___".
            val name = title.replace(Regex("[^\\p{L}\\p{N} _-]"), "_").take(60).ifBlank { "media" } + "." +
                (OfflineLibrary.EXT[mime] ?: if (video) "mp4" else "jpg")
            // Any exception while writing becomes false instead of reaching the caller.
            runCatching {
                if (inGallery) {
                    val resolver = context.contentResolver
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                        put(MediaStore.MediaColumns.MIME_TYPE, mime)
                        // Videos go under Movies and everything else under Pictures, each in a
                        // folder named after the app.
                        put(MediaStore.MediaColumns.RELATIVE_PATH, (if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/" + context.getString(R.string.app_name))
                        // The entry is marked pending while its bytes are written. It is set back
                        // to 0 after the write.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    // If the insert returns no URI, or no stream can be opened, the result is
                    // false.
                    val uri = resolver.insert(collection, values) ?: return@runCatching false
                    resolver.openOutputStream(uri)?.use(write) ?: return@runCatching false
                    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                } else {
                    // When external storage is unavailable, this falls back to an "album" folder
                    // in internal storage.
                    val dir = context.getExternalFilesDir(if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
                        ?: File(context.filesDir, "album")
                    dir.mkdirs()
                    // Writing to an existing name truncates the file, so a second copy with the
                    // same name replaces the first.
                    File(dir, name).outputStream().use(write)
                }
                true
            }.getOrDefault(false)
        }
}
