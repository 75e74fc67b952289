package com.renvevia.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.renvevia.shared.LocalProtocol
import java.io.File
import java.io.FileOutputStream

/**
 * Bounded persistent cache for derived thumbnails and preview frames. JPEG files in the app cache dir,
 * keyed by SHA-256 of the URL; evicted by last-access time when the budget is exceeded.
 */
object ThumbStore {

    /**
     * Budget is 50 MiB = 52,428,800 bytes, checked only once per init.
     */
    private const val MAX_BYTES = 50L * 1024 * 1024
    @Volatile private var dir: File? = null

    fun init(context: Context) {
        if (dir != null) return
        val d = File(context.cacheDir, "thumbs").apply { mkdirs() }
        dir = d
        Thread {
            // Newest first, so the running total keeps recent files. With 20 MB files, the third
            // brings the total to 60 MB and is deleted. The total still counts it, so every older
            // file goes too.
            val files = d.listFiles()?.sortedByDescending { it.lastModified() } ?: return@Thread
            var total = 0L
            for (f in files) { total += f.length(); if (total > MAX_BYTES) f.delete() }
        }.start()
    }

    /**
     * Null until init runs: get then returns null and put does nothing.
     */
    private fun fileFor(url: String): File? =
        dir?.let { File(it, LocalProtocol.sha256Hex(url.toByteArray(Charsets.UTF_8))) }

    fun get(url: String): Bitmap? {
        val f = fileFor(url)
        if (f == null || !f.isFile) return null
        // Touch only after a successful decode, so eviction order follows last access.
        return BitmapFactory.decodeFile(f.path)?.also { f.setLastModified(System.currentTimeMillis()) }
    }

    fun put(url: String, bmp: Bitmap) {
        val f = fileFor(url) ?: return
        try {
            // Writing to a temp file and renaming means get never decodes a half-written JPEG.
            val tmp = File(f.path + ".tmp")
            FileOutputStream(tmp).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            tmp.renameTo(f)
        } catch (e: Exception) {
            // Caching is best effort; a failed write just leaves the entry absent.
        }
    }
}
