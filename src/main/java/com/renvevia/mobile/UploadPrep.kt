package com.renvevia.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.renvevia.shared.ImageOrientation
import com.renvevia.shared.LocalStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Makes a smaller copy of a photo before it is uploaded, when [UploadRules] says it is bigger than
 * a TV needs. The switch is kept in [LocalStore]; on unless turned off. Videos go as they are: the
 * app has no video encoder.
 */
object UploadPrep {
    private const val KEY = "upload_smaller"

    fun isOn(store: LocalStore?): Boolean = store?.getPreference(KEY) != "off"

    fun set(store: LocalStore?, on: Boolean) {
        store?.putPreference(KEY, if (on) "on" else "off")
    }

    /** The smaller copy and its type. */
    class Prepared(val file: File, val mime: String)

    /**
     * A smaller JPEG of the photo at [uri], written into [dir]; null when the switch is off, the
     * file needs no shrinking or the copy would not be smaller, so the original is sent.
     */
    suspend fun shrink(
        context: Context, store: LocalStore?, uri: Uri, mime: String, sizeBytes: Long, dir: File,
        onProgress: (Int) -> Unit = {},
    ): Prepared? = withContext(Dispatchers.IO) {
        if (!isOn(store) || !mime.startsWith("image/")) return@withContext null
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (!UploadRules.photoNeedsShrink(mime, maxOf(sizeBytes, bytes.size.toLong()), bounds.outWidth, bounds.outHeight)) return@withContext null
        onProgress(10)
        val upright = ImageOrientation.decode(bytes, UploadRules.PHOTO_LONG * 2, UploadRules.PHOTO_LONG * 2) ?: return@withContext null
        val (w, h) = UploadRules.fitPhoto(upright.width, upright.height)
        val scaled = Bitmap.createScaledBitmap(upright, w, h, true)
        onProgress(60)
        dir.mkdirs()
        val out = File(dir, "smaller-${System.nanoTime()}.jpg")
        out.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        onProgress(100)
        if (out.length() >= bytes.size) { out.delete(); null } else Prepared(out, "image/jpeg")
    }
}
