package com.renvevia.shared

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

/**
 * Local cache of campaign media. Files are content-addressed when the
 * manifest carries a sha256, so the same file under two campaign keys is
 * stored once.
 *
 * Downloads go to a `.part` file and only rename on completion, and the
 * HTTP downloader sends Range requests, so an interrupted download resumes
 * where it left off.
 *
 * Disk is bounded: at most [BUDGET_SHARE] of the space available to the
 * cache (what is used now plus what is still free) may be used, and files
 * not in the kept set are evicted least-recently-used.
 *
 * Bulk data is fetched from peers first when a peer source is installed
 * (see [fromPeers]); the URL download stays as the fallback — when no peer
 * source is set, when the peer fetch fails, or when the peers' bytes don't
 * hash to the manifest checksum.
 */
class MediaCache(
    private val dir: File,
    private val freeBytes: () -> Long = { dir.usableSpace },
    /**
     * Downloads one file into the given destination; null means plain
     * HTTP via [httpDownload]. Implementations write to the file they are
     * given.
     */
    private val download: ((url: String, dest: File) -> Unit)? = null
) {
    init { dir.mkdirs() }

    /** Rate cap for the plain HTTP download in bytes per second; 0 = unthrottled. */
    @Volatile var speedLimitBytesPerSec: Long = 0

    /** Max local disk the cache may use, in bytes. */
    fun budgetBytes(): Long = ((totalBytes() + freeBytes()) * BUDGET_SHARE).toLong()

    /** A lowercase hex SHA-256 digest. */
    private val sha = Regex("[0-9a-f]{64}")

    /** The finished cache file whose content-addressed name (`h_` prefix)
     * holds [sha256], any extension, or null. */
    fun fileWithHash(sha256: String): File? {
        val key = sha256.lowercase()
        // Only a full 64-char digest is looked up; a partial key would otherwise prefix-match any
        // `h_` file.
        if (!sha.matches(key)) return null
        return dir.listFiles()?.firstOrNull { file ->
            file.isFile && file.name.startsWith("h_$key") && !file.name.endsWith(".part")
        }
    }

    fun fileFor(item: PlayItem): File {
        val hash = item.sha256?.lowercase()?.takeIf(sha::matches)
        // Content-addressed names are key-independent (alias dedup); items
        // without a valid checksum fall back to a name built from their key.
        val base = if (hash != null) "h_$hash" else safeKey(item.key)
        return File(dir, base + extension(item.url))
    }

    // Pre-content-addressed caches used this name; adopt a verified copy
    // instead of re-downloading it.
    private fun legacyFileFor(item: PlayItem) =
        File(dir, safeKey(item.key) + extension(item.url))

    fun isCached(item: PlayItem): Boolean {
        val file = fileFor(item)
        if (!file.isFile) adoptLegacy(item, file)
        // A sizeBytes of zero or less means the size is unknown, so existence alone counts as
        // cached.
        return file.isFile && (item.sizeBytes <= 0 || file.length() == item.sizeBytes)
    }

    /** Rename a verified pre-upgrade cache file into the content-addressed
     * slot. Only a matching byte size plus the manifest checksum
     * qualifies; a size match with a different hash drops the legacy
     * file instead. */
    private fun adoptLegacy(item: PlayItem, target: File) {
        val legacy = legacyFileFor(item)
        // `legacy == target` when the item has no valid checksum and both names come from its key.
        if (legacy == target || !legacy.isFile || item.sizeBytes <= 0 ||
            legacy.length() != item.sizeBytes) return
        // Without a manifest checksum a legacy file is never adopted and is left where it is.
        val expected = item.sha256 ?: return
        if (sha256(legacy).equals(expected, ignoreCase = true)) {
            legacy.renameTo(target)
        } else {
            legacy.delete()
        }
    }

    fun ensure(item: PlayItem): File {
        val url = item.url ?: throw IOException("item ${item.key} has no url")
        val file = fileFor(item)
        if (isCached(item)) {
            // A cache hit refreshes the mtime that trim uses as its LRU clock.
            markUsed(item)
            return file
        }
        val part = File(dir, file.name + ".part")
        // A .part larger than the file is some other, corrupt download —
        // don't resume from it.
        if (item.sizeBytes > 0 && part.length() > item.sizeBytes) part.delete()
        // Peers first, then the download fallback; whoever served the bytes,
        // they are only believed if they hash to the checksum.
        if (!fetchFromPeers(item, part)) {
            val downloader = download
            if (downloader != null) downloader(url, part) else httpDownload(url, part, speedLimitBytesPerSec)
        }
        val expected = item.sha256
        // Without a manifest checksum the bytes are accepted as downloaded.
        if (expected != null && !sha256(part).equals(expected, ignoreCase = true)) {
            part.delete()
            throw IOException("checksum mismatch for ${item.key}")
        }
        if (!part.renameTo(file)) {
            part.delete()
            throw IOException("could not move ${part.name} into place")
        }
        return file
    }

    // ---- Swarm source ----

    /**
     * Peer download source, given the sha256 and the destination file. The
     * boolean means success; integrity is decided afterwards by the
     * checksum, not by trusting whoever answered.
     */
    @Volatile var fromPeers: ((sha256: String, dest: File) -> Boolean)? = null

    /** Bytes fetched from peers over this instance's lifetime. */
    val peerBytes = AtomicLong()

    /** Fetch [item]'s bytes from peers; true when the checksum proves them. */
    private fun fetchFromPeers(item: PlayItem, tmp: File): Boolean {
        val source = fromPeers ?: return false
        val expected = item.sha256 ?: return false
        // Never resume an existing .part from a peer.
        if (tmp.exists()) return false
        val fetched = try {
            source(expected, tmp)
        } catch (e: Exception) {
            false
        }
        if (fetched && sha256(tmp).equals(expected, ignoreCase = true)) {
            peerBytes.addAndGet(tmp.length())
            return true
        }
        // A failed or mismatching peer fetch leaves no bytes behind, so the fallback download
        // starts from zero instead of resuming peer data.
        tmp.delete()
        return false
    }

    fun markUsed(item: PlayItem) {
        val file = fileFor(item).takeIf(File::isFile) ?: return
        file.setLastModified(System.currentTimeMillis())
    }

    /**
     * Deletes everything not belonging to [keep]: stale `.part` files,
     * files idle longer than [MAX_IDLE_MS], then the least recently used
     * files until the cache fits [budgetBytes].
     */
    fun trim(keep: Collection<PlayItem>, nowMs: Long = System.currentTimeMillis()) {
        val keepFiles = keep.flatMap { item ->
            val name = fileFor(item).name
            // Kept items' .part files are spared, so their in-progress downloads survive a trim.
            listOf(name, "$name.part")
        }.toSet()
        // If the directory cannot be listed, nothing is trimmed.
        val files = dir.listFiles()?.filter { it.isFile && it.name !in keepFiles } ?: return

        val (parts, materials) = files.partition { it.name.endsWith(".part") }
        parts.filter { it.lastModified() < nowMs - PART_MAX_AGE_MS }.forEach(File::delete)

        val stale = materials.sortedBy { it.lastModified() }.toMutableList()
        // `filter` iterates a copy, so removing from `stale` is safe. What remains stays
        // oldest-first for the LRU pass.
        stale.filter { it.lastModified() < nowMs - MAX_IDLE_MS }.forEach {
            it.delete()
            stale.remove(it)
        }

        val budget = budgetBytes()
        // Counts every file in the directory, kept ones and .part files included, but only
        // non-kept files are evicted. The loop can therefore end still over budget.
        var used = totalBytes()
        for (file in stale) {
            if (used <= budget) break
            used -= file.length()
            file.delete()
        }
    }

    /** Wipe everything (the "free up space" escape hatch). */
    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }

    fun totalBytes(): Long = dir.listFiles()?.sumOf { it.length() } ?: 0L

    companion object {
        /** Share of the space available to the cache that it may use. */
        const val BUDGET_SHARE = 0.60

        /**
         * A `.part` untouched for [PART_MAX_AGE_MS] is abandoned, and a file
         * idle for [MAX_IDLE_MS] is dead weight — both are deleted by [trim].
         */
        const val MAX_IDLE_MS = 30L * 24 * 60 * 60 * 1000
        /**
         * 10 minutes without a write.
         */
        private const val PART_MAX_AGE_MS = 10L * 60 * 1000

        /** Filename-safe key: anything outside [A-Za-z0-9_-] becomes '_'. */
        internal fun safeKey(key: String): String = key.replace(Regex("[^A-Za-z0-9_-]"), "_")

        internal fun extension(url: String?): String {
            val path = url?.substringBefore('?') ?: return ""
            val name = path.substringAfterLast('/')
            val ext = name.substringAfterLast('.', missingDelimiterValue = "")
            // "clip.mp4?x=1" gives ".mp4", "a.tar.gz" gives ".gz", and a name with no dot or a
            // longer or non-alphanumeric suffix gives "".
            return if (ext.length in 1..5 && ext.all { it.isLetterOrDigit() }) ".$ext" else ""
        }

        fun sha256(f: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // 32 digest bytes become 64 lowercase hex chars, the form `sha` matches.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Appends to [dest] via HTTP Range when it already holds bytes.
         * A server ignoring Range answers 200 → overwrite instead.
         *
         * [bytesPerSec] caps the transfer rate (0 = unthrottled) — see
         * [copyLimited].
         */
        fun httpDownload(url: String, dest: File, bytesPerSec: Long = 0) {
            val offset = if (dest.isFile) dest.length() else 0L
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
                if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
            }
            var append = false
            try {
                val code = conn.responseCode
                // The server refuses the requested range → drop the partial
                // file so a retry downloads it fresh.
                if (code == 416) {
                    dest.delete()
                    throw IOException("download failed: HTTP 416")
                }
                if (code !in 200..299) throw IOException("download failed: HTTP $code")
                // Appends only when the server answered 206 and its Content-Range starts exactly
                // at our offset. A 200, or a range starting elsewhere, overwrites the file so the
                // bytes are never stitched at the wrong position.
                append = offset > 0 && code == 206 &&
                    rangeStart(conn.getHeaderField("Content-Range")) == offset
                conn.inputStream.use { input ->
                    java.io.FileOutputStream(dest, append).use { output ->
                        copyLimited(input, output, bytesPerSec)
                    }
                }
            } finally {
                conn.disconnect()
            }
        }

        /**
         * Copies [input] to [out], holding the overall rate to
         * [bytesPerSec] when > 0 by sleeping until the bytes copied so far
         * are due.
         */
        internal fun copyLimited(
            input: InputStream,
            out: OutputStream,
            bytesPerSec: Long,
            clock: () -> Long = System::nanoTime,
            sleep: (Long) -> Unit = Thread::sleep,
        ) {
            val buffer = ByteArray(64 * 1024)
            val startedAt = clock()
            var done = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
                done += read
                if (bytesPerSec <= 0) continue
                // Worked example: at 65,536 bytes/s, 131,072 bytes copied are due at 2,000 ms; if
                // 1,500 ms have elapsed it sleeps 500 ms. The rate is held over the whole
                // transfer, not per buffer.
                val dueMs = done * 1000 / bytesPerSec
                val elapsedMs = (clock() - startedAt) / 1_000_000
                if (dueMs > elapsedMs) sleep(dueMs - elapsedMs)
            }
        }

        /** Start offset from a `Content-Range: bytes 100-2099/5000` header. */
        internal fun rangeStart(header: String?): Long? =
            header?.trim()?.removePrefix("bytes")?.trim()?.substringBefore('-')?.toLongOrNull()
    }
}
