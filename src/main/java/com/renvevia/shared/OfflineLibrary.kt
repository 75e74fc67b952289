package com.renvevia.shared

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline mode: media files kept once per unique SHA-256, playlist items that
 * refer to them, and the screens the playlist is synced to. Everything lives
 * under [dir]: the index in library.json, the files in media/.
 */
class OfflineLibrary(
    private val dir: File,
    private val vault: SecretVault,
    private val now: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
) {
    private val indexFile = File(dir, "library.json")
    private val mediaDir = File(dir, "media").apply { mkdirs() }

    var name: String = "Offline playlist"
        private set
    var items: List<OfflineItem> = emptyList()
        private set
    var screens: List<OfflineScreen> = emptyList()
        private set

    /**
     * This must run after indexFile and mediaDir are initialised, since load() reads both.
     */
    init {
        load()
    }

    /**
     * Stores one file from a streaming [open] — copy to disk, hash as it goes,
     * then keep or drop by the hash. At most one file buffer is ever held.
     */
    @Synchronized
    fun addMedia(mime: String, title: String, open: () -> InputStream): OfflineItem {
        val kind =
            if (mime.startsWith("image/")) "image" else if (mime.startsWith("video/")) "video"
            else throw IOException("Pick a photo or a video")
        val ext =
            EXT[mime.substringBefore(';').trim().lowercase()]
                ?: throw IOException("This file type can't be shown: $mime")
        // The temp file sits in the media folder so the rename below stays in one directory. Any
        // leftover .part file is swept by load() on the next start, since no item names it.
        val tmp = File.createTempFile("add-", ".part", mediaDir)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var size = 0L
            open().use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                        size += n
                    }
                }
            }
            // Both limits are checked only after the whole stream has been copied. The finally
            // block discards the temp file on every throw.
            if (size == 0L) throw IOException("That file is empty")
            if (size > MAX_FILE) throw IOException("Files can be up to 500 MB")
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            // The same photo chosen twice is one file, not two.
            items.firstOrNull { it.sha256 == sha }?.let { return it }
            val final = File(mediaDir, "$sha.$ext")
            // If a file with this hash is already there, it is reused and the temp copy is
            // discarded.
            if (!final.isFile && !tmp.renameTo(final)) throw IOException("Couldn't save the file")
            val item =
                OfflineItem(
                    id = "off_" + sha.take(24),
                    kind = kind,
                    title = title.ifBlank { if (kind == "image") "Photo" else "Video" }.take(80),
                    durationSec = if (kind == "image") DEFAULT_PHOTO_SEC else 0,
                    sha256 = sha,
                    sizeBytes = size,
                    ext = ext,
                )
            items = items + item
            save()
            return item
        } finally {
            // After a successful rename the temp path no longer exists, and this delete does
            // nothing.
            tmp.delete()
        }
    }

    /** Adds a text slide — no file behind it, so no hash or size. */
    @Synchronized
    fun addText(text: String, bgColor: String, language: String?, durationSec: Int = DEFAULT_TEXT_SEC): OfflineItem {
        val body = text.trim()
        if (body.isEmpty() || body.length > 2000) {
            throw IllegalArgumentException("Text must be 1–2000 characters")
        }
        // 8 random bytes give 16 hex characters. The "off_t" prefix cannot collide with media ids,
        // because hex digits never include "t".
        val id = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val item = OfflineItem(
            id = "off_t$id",
            kind = "announcement",
            // The title is the first line of the text.
            title = body.lineSequence().first().take(80),
            durationSec = durationSec.coerceIn(3, 3600),
            text = body,
            bgColor = bgColor.uppercase(),
            language = language?.ifBlank { null },
        )
        items = items + item
        save()
        return item
    }

    @Synchronized
    fun setDuration(id: String, sec: Int) {
        // Videos keep their duration of 0. An unknown id changes nothing but still rewrites the
        // index.
        items = items.map { if (it.id == id && it.kind != "video") it.copy(durationSec = sec.coerceIn(3, 3600)) else it }
        save()
    }

    /** Moves one row by [by] slots, clamped to the list. */
    @Synchronized
    fun move(id: String, by: Int) {
        val from = items.indexOfFirst { it.id == id }
        if (from < 0) return
        // For example, from = 1 and by = -5 clamps to 0. from = 0 and by = 9 in a 3-item list
        // clamps to 2.
        val to = (from + by).coerceIn(0, items.lastIndex)
        if (from == to) return
        // The insert index counts from the shortened list, and it is at most its size. For
        // example, [a, b, c] moving a by 2 gives [b, c, a].
        items = items.toMutableList().apply { add(to, removeAt(from)) }
        save()
    }

    /** Removes a row — and the file, unless another row still points at it. */
    @Synchronized
    fun remove(id: String) {
        val gone = items.firstOrNull { it.id == id } ?: return
        items = items - gone
        // The index is saved before the file goes. A crash in between leaves an orphan that load()
        // deletes.
        save()
        val sha = gone.sha256 ?: return
        if (items.none { it.sha256 == sha }) fileOf(gone)?.delete()
    }

    @Synchronized
    fun rename(newName: String) {
        // A blank name keeps the current one.
        name = newName.trim().take(80).ifBlank { name }
        save()
    }

    fun fileOf(item: OfflineItem): File? = item.sha256?.let { File(mediaDir, "$it.${item.ext}") }

    /** Resolves a playlist item to its file, if it is one of ours. */
    fun fileOf(item: PlayItem): File? = items.firstOrNull { it.id == item.key }?.let(::fileOf)

    /** The playlist in device-fetch form, versioned by a hash of its manifest. */
    @Synchronized
    fun playlist(): OfflinePlaylist {
        val plays =
            items.map { i ->
                PlayItem(
                    key = i.id,
                    kind = i.kind,
                    title = i.title,
                    url = if (i.ext != null) "local://${i.id}.${i.ext}" else null,
                    sha256 = i.sha256,
                    sizeBytes = i.sizeBytes,
                    durationSec = i.durationSec,
                    text = i.text,
                    bgColor = i.bgColor,
                    // Text colour contrasting with the background.
                    textColor = i.bgColor?.let { if (it == "#FFFFFF") "#101828" else "#FFFFFF" },
                    language = i.language,
                )
            }
        val manifest =
            JSONObject()
                .put("name", name)
                .put("items", JSONArray().apply { plays.forEach { put(JsonParsing.playItemJson(it)) } })
                .toString()
        // The first 16 hex characters of the manifest hash. The version changes with the name, the
        // order, or any item field.
        val versionId = LocalProtocol.sha256Hex(manifest.toByteArray()).take(16)
        return OfflinePlaylist(versionId, name, plays)
    }

    /** Bytes on disk after dedup — one file per unique SHA-256. */
    fun mediaBytes(): Long = items.filter { it.sha256 != null }.distinctBy { it.sha256 }.sumOf { it.sizeBytes }

    @Synchronized
    fun addScreen(screen: OfflineScreen, key: String) {
        // The key is kept in the vault and never written to library.json.
        vault.put(VAULT + screen.id, key)
        // Re-adding an id replaces that screen and moves it to the end.
        screens = screens.filter { it.id != screen.id } + screen
        save()
    }

    fun key(screenId: String): String? = vault.get(VAULT + screenId)

    @Synchronized
    fun updateScreen(id: String, change: (OfflineScreen) -> OfflineScreen) {
        screens = screens.map { if (it.id == id) change(it) else it }
        save()
    }

    @Synchronized
    fun markSynced(id: String, version: String) = updateScreen(id) { it.copy(syncedVersion = version, syncedAtMs = now()) }

    @Synchronized
    fun forget(id: String) {
        vault.put(VAULT + id, null)
        screens = screens.filter { it.id != id }
        save()
    }

    private fun save() {
        val root =
            JSONObject()
                .put("name", name)
                .put("items", JSONArray().apply { items.forEach { put(itemJson(it)) } })
                .put("screens", JSONArray().apply { screens.forEach { put(screenJson(it)) } })
        // Write to a temp file, then rename it over the index.
        val tmp = File(dir, "${indexFile.name}.tmp")
        tmp.writeText(root.toString())
        // The index changes only through this rename, so a failed write leaves the previous file.
        // The in-memory lists have already changed when this throws.
        if (!tmp.renameTo(indexFile)) throw IOException("Couldn't save the playlist")
    }

    private fun load() {
        try {
            if (indexFile.isFile) {
                val root = JSONObject(indexFile.readText())
                name = root.optString("name", name)
                items =
                    objects(root.optJSONArray("items")).map(::item)
                        // Drop items whose file is gone.
                        .filter { it.sha256 == null || fileOf(it)?.isFile == true }
                screens = objects(root.optJSONArray("screens")).map(::screen)
            }
        } catch (e: Exception) {
            // An unreadable index starts the lists over.
            items = emptyList()
            screens = emptyList()
        }
        // Delete media files that no item points at, e.g. left over from an
        // interrupted add or remove.
        val referenced = items.mapNotNull { fileOf(it)?.name }.toSet()
        // This runs once at construction, before any add. It removes every unreferenced name in
        // media/, including stray temp files.
        mediaDir.listFiles()?.forEach { if (it.name !in referenced) it.delete() }
    }

    private fun itemJson(i: OfflineItem) =
        JSONObject().put("id", i.id).put("kind", i.kind).put("title", i.title).put("durationSec", i.durationSec).apply {
            i.sha256?.let { put("sha256", it) }
            // A zero size is omitted, and optLong reads it back as 0.
            if (i.sizeBytes > 0) put("sizeBytes", i.sizeBytes)
            i.ext?.let { put("ext", it) }
            i.text?.let { put("text", it) }
            i.bgColor?.let { put("bgColor", it) }
            i.language?.let { put("language", it) }
        }

    private fun item(o: JSONObject) = OfflineItem(
        id = o.getString("id"),
        kind = o.getString("kind"),
        title = o.optString("title"),
        durationSec = o.optInt("durationSec"),
        sha256 = o.str("sha256"),
        sizeBytes = o.optLong("sizeBytes"),
        ext = o.str("ext"),
        text = o.str("text"),
        bgColor = o.str("bgColor"),
        language = o.str("language"),
    )

    private fun screenJson(s: OfflineScreen) =
        JSONObject().put("id", s.id).put("name", s.name).put("host", s.host).put("port", s.port).apply {
            s.syncedVersion?.let { put("syncedVersion", it) }
            if (s.syncedAtMs > 0) put("syncedAtMs", s.syncedAtMs)
            s.certSha?.let { put("certSha", it) }
        }

    private fun screen(o: JSONObject) = OfflineScreen(
        id = o.getString("id"),
        name = o.optString("name"),
        host = o.getString("host"),
        port = o.optInt("port", 8765),
        syncedVersion = o.str("syncedVersion"),
        syncedAtMs = o.optLong("syncedAtMs"),
        certSha = o.str("certSha"),
    )

    private fun objects(arr: JSONArray?) = if (arr == null) emptyList() else (0 until arr.length()).map { arr.getJSONObject(it) }

    /**
     * Returns null both for a missing key and for an explicit JSON null.
     */
    private fun JSONObject.str(k: String) = if (has(k) && !isNull(k)) getString(k) else null

    companion object {
        /** Largest media file accepted, in bytes. */
        const val MAX_FILE = 500L * 1024 * 1024
        const val DEFAULT_PHOTO_SEC = 10
        const val DEFAULT_TEXT_SEC = 15
        private const val VAULT = "offline_key_"
        /**
         * Keys are lowercase MIME types without parameters, matching how addMedia normalises its
         * input. "image/bmp" passes the kind check but is refused here.
         */
        val EXT = mapOf(
            "image/png" to "png", "image/jpeg" to "jpg", "image/webp" to "webp", "image/gif" to "gif",
            "video/mp4" to "mp4", "video/webm" to "webm",
        )

        /** Extension → MIME, the reverse of [EXT]. */
        val MIME = EXT.entries.associate { (m, e) -> e to m }
    }
}
