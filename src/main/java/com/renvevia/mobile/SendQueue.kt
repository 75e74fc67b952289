package com.renvevia.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.StatFs
import com.renvevia.shared.ApiClient
import com.renvevia.shared.ApiException
import com.renvevia.shared.ClientPolicy
import com.renvevia.shared.LocalStore
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Background sending for the lite app. A share is copied into app storage and held here, across
 * app kills and offline periods, until the server has it.
 *
 * One worker drains the queue, one item at a time and in order. Each item carries the owner it
 * was queued for, and the worker only sends the items of the owner it was started for.
 */
object SendQueue {

    /** Largest file accepted for a single item (500 MB). */
    const val MAX_BYTES = 500L * 1024 * 1024

    /** Types that are copied and uploaded as they are. */
    private val ALLOWED = setOf(
        "image/jpeg", "image/png", "image/webp", "image/gif", "video/mp4", "video/webm"
    )

    /**
     * Still images that are decoded here with ImageDecoder and re-encoded as JPEG before they
     * are queued; they are never sent as-is.
     */
    private val CONVERT = setOf(
        "image/heic", "image/heif", "image/heic-sequence", "image/heif-sequence", "image/avif"
    )

    private val _items = MutableStateFlow<List<QueuedSend>>(emptyList())
    val items: StateFlow<List<QueuedSend>> = _items

    /** How many items have landed since the process started. Not persisted. */
    private val _landed = MutableStateFlow(0)
    /**
     * Only successful sends count; permanent failures do not.
     */
    val landed: StateFlow<Int> = _landed

    /**
     * Set when the server refused the token. The worker stops; [retry] and [start] clear it.
     */
    private val _needsSignIn = MutableStateFlow(false)
    val needsSignIn: StateFlow<Boolean> = _needsSignIn

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var worker: Job? = null
    private var workerOwner: String? = null// owner + token, so a new token restarts the loop

    /** Nudged by [add]/[retry] so a sleeping worker wakes without polling the disk. */
    private val wake = MutableStateFlow(0)
    /**
     * Null until init; everything that touches the disk calls init first.
     */
    private var dir: File? = null

    /** Safe to call repeatedly. Reloads what survived the last kill. */
    @Synchronized
    fun init(context: Context) {
        if (dir != null) return
        val d = File(context.filesDir, "send-queue").also { it.mkdirs() }
        dir = d
        // A kill mid-upload leaves it 'sending'; there is no such state after restart.
        _items.value = load().map {
            // bytesSent and percent are not in the index either, so they start at zero and null
            // here.
            if (it.state == "sending") it.copy(state = "waiting", bytesSent = 0, percent = null) else it
        }
    }

    /* One account's share of the queue. */
    fun forOwner(all: List<QueuedSend>, owner: String): List<QueuedSend> =
        all.filter { it.owner == owner }

    /**
     * Queue a share. Copies it into app storage, so the source can vanish; HEIC and similar
     * convert to a real JPEG here (see [CONVERT]); refuses a file the server cannot handle.
     */
    suspend fun add(context: Context, uri: Uri, owner: String): QueuedSend = withContext(Dispatchers.IO) {
        init(context)
        val resolver = context.contentResolver
        val rawMime = resolver.getType(uri)?.lowercase()
        // Without a type from the provider, the extension decides.
        var mime = rawMime ?: guessMime(uri.toString())
        // Keep the sender's own file name, unless it looks machine-made; otherwise a dated label.
        val name = displayName(context, uri)?.substringBeforeLast('.')
            ?.takeUnless { Format.looksUntitled(it) || it.startsWith("photo-") }
        // The label is picked from the mime before conversion; HEIC and AVIF are images, so they
        // get the photo label.
        val title = name ?: context.getString(
            if (mime.startsWith("video/")) R.string.lite_untitled_video else R.string.lite_untitled_photo,
            Format.clockAt(Instant.now(), ZoneId.systemDefault())
        )

        // Checked before the generic type test so QuickTime gets its own message.
        if (mime == "video/quicktime") throw RefusedFile(context.getString(R.string.lite_refused_mov))
        if (!mime.startsWith("image/") && !mime.startsWith("video/"))
            throw RefusedFile(context.getString(R.string.lite_refused_type))

        // One id minted up front names the staging file too.
        val id = UUID.randomUUID().toString()
        val file = File(dir, id)

        // Refuse before copying a file that is too big, or that would not fit twice.
        val size = sizeOf(context, uri) ?: 0L
        if (size > MAX_BYTES) throw RefusedFile(context.getString(R.string.lite_refused_big))
        if (size > 0) {
            val free = StatFs(dir!!.path).availableBytes
            // Room for the copy plus its shrunk version: a 100 MB file needs 200 MB free.
            if (free < size * 2) throw RefusedFile(context.getString(R.string.lite_refused_space))
        }

        if (mime in CONVERT) {
            // ImageDecoder exists from API 28 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                throw RefusedFile(context.getString(R.string.lite_refused_heic_old))
            // Decode into a software bitmap, then write it out as a JPEG at quality 92.
            val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { d, _, _ ->
                d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
            }
            // Frees the pixel memory now; full-size photos can be tens of megabytes decoded.
            bitmap.recycle()
            mime = "image/jpeg"
        } else if (mime in ALLOWED) {
            resolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { out -> input.copyTo(out) }
            } ?: throw RefusedFile(context.getString(R.string.lite_refused_unreadable))
        } else throw RefusedFile(context.getString(R.string.lite_refused_type))

        // Verify what actually landed, not what the provider claimed.
        val landed = file.length()
        // A provider that yielded no bytes is treated as unreadable.
        if (landed == 0L) {
            file.delete()
            throw RefusedFile(context.getString(R.string.lite_refused_unreadable))
        }
        if (landed > MAX_BYTES) {
            file.delete()
            throw RefusedFile(context.getString(R.string.lite_refused_big))
        }

        // The hash is taken over the staged file, so a converted HEIC is fingerprinted as its
        // JPEG.
        val item = QueuedSend(
            id = id, owner = owner, path = file.path, mime = mime, title = title,
            sizeBytes = landed, sha256 = sha256(file),
            createdAt = System.currentTimeMillis()
        )
        update { it + item }
        wake.value += 1
        item
    }

    /* An item queued without an owner goes to the account that claims it. */
    fun claim(owner: String) {
        // An empty owner marks an item queued before an account was known.
        if (_items.value.any { it.owner == "" }) {
            update { list -> list.map { if (it.owner == "") it.copy(owner = owner) else it } }
        }
    }

    fun retry(id: String) {
        update { list ->
            list.map {
                // Clears permanent and error too, so a failed item is picked again.
                if (it.id == id) it.copy(state = "waiting", bytesSent = 0, error = null, permanent = false) else it
            }
        }
        _needsSignIn.value = false
        wake.value += 1
    }

    fun discard(id: String) {
        // The staging file goes first, then the entry.
        _items.value.firstOrNull { it.id == id }?.let { File(it.path).delete() }
        update { list -> list.filterNot { it.id == id } }
    }

    /* Drops every item of the owner, staging files included. */
    fun discardAll(owner: String) {
        // Iterates a snapshot, so removals inside discard do not disturb the loop.
        forOwner(_items.value, owner).forEach { discard(it.id) }
    }

    /**
     * Start (or keep) the drain for [owner]. No-op if already running for this owner and token;
     * call freely.
     */
    fun start(
        context: Context,
        api: ApiClient,
        token: String,
        owner: String,
        store: LocalStore?,
        onPolicy: (ClientPolicy) -> Unit
    ) {
        init(context)
        // Same owner and token with a live loop keeps it running; any other pair cancels it below
        // and starts fresh.
        worker?.let { if (it.isActive && workerOwner == owner + token) return }
        worker?.cancel()// a new owner or token replaces the old loop
        workerOwner = owner + token
        _needsSignIn.value = false
        val app = context.applicationContext

        worker = scope.launch {
            var backoff = 2_000L
            while (isActive) {
                // Strictly in list order. Failed items are skipped because only "waiting" is
                // picked; [retry] brings them back.
                val next = _items.value.firstOrNull { it.owner == owner && it.state == "waiting" }
                if (next == null) {
                    // Nothing to send: sleep until add/retry bumps the wake counter.
                    val seen = wake.value
                    // Polls the in-memory counter every 500 ms, so a new item starts within about
                    // half a second.
                    while (isActive && wake.value == seen) delay(500)
                    continue
                }

                when (val outcome = sendOne(app, api, token, next, store)) {
                    Outcome.Done -> backoff = 2_000L
                    Outcome.Retry -> {
                        // Waits grow 2 s, 4 s, 8 s … 256 s, then hold at 300 s. Any Done,
                        // including a permanent failure, resets the wait to 2 s.
                        delay(backoff)// a dead connection must not spin the CPU
                        backoff = minOf(backoff * 2, 300_000L)
                    }
                    // The worker stops until the app acts on these.
                    Outcome.SignIn -> { _needsSignIn.value = true; break }
                    is Outcome.Update -> { onPolicy(outcome.policy); break }
                }
            }
        }
    }

    fun stop() {
        worker?.cancel()
        worker = null
        workerOwner = null
    }

    private sealed interface Outcome {
        data object Done : Outcome
        data object Retry : Outcome
        data object SignIn : Outcome
        data class Update(val policy: ClientPolicy) : Outcome
    }

    private suspend fun sendOne(
        context: Context, api: ApiClient, token: String, q: QueuedSend, store: LocalStore?
    ): Outcome {
        set(q.id) { it.copy(state = "sending", bytesSent = 0, error = null) }
        // Shadows the parameter so later steps see the prepared path, mime, size and hash.
        var q = q
        try {
            // A copy of this file already on the server, not yet in any event, counts as sent;
            // a failed lookup just means it is sent.
            var already = runCatching {
                // If the lookup throws or returns null, the comparison below gives false and the
                // item is uploaded.
                api.mediaByFingerprint(token, q.sha256)
            }.getOrNull()?.any { it.eventId == null } == true

            // An item already marked prepared skips shrinking, including after a restart, because
            // the flag is saved to the index.
            if (!already && !q.prepared) {
                // Prepared once; a retry carries the same bytes.
                set(q.id) { it.copy(percent = 0) }
                val prep = UploadPrep.shrink(
                    context, store, Uri.fromFile(File(q.path)),
                    q.mime, q.sizeBytes, dir!!,
                    onProgress = { p -> set(q.id) { it.copy(percent = p) } }
                )
                if (prep == null) {
                    // Held only in the local copy until the set below publishes and saves it with
                    // the item.
                    q = q.copy(prepared = true)// nothing smaller could be made; send the original
                } else {
                    // The original goes to the album before its staging file is replaced.
                    val raw = File(q.path)
                    // Once the staging file is replaced, the original bytes exist only in the
                    // album.
                    PhoneAlbum.saveFile(context, store, q.title, q.mime, raw)
                    raw.delete()
                    q = q.copy(
                        path = prep.file.path, mime = prep.mime, sizeBytes = prep.file.length(),
                        sha256 = sha256(prep.file), prepared = true, savedToAlbum = true
                    )
                }
                set(q.id) { q.copy(state = "sending", bytesSent = 0, error = null, percent = null) }
                // The same check as above, now over the prepared file's hash.
                already = runCatching { api.mediaByFingerprint(token, q.sha256) }.getOrNull()
                    ?.any { it.eventId == null } == true
            }
            if (!already) {
                var lastSaved = 0L
                api.uploadMedia(
                    token, File(q.path).name + ext(q.mime), q.mime, q.title,
                    onProgress = { sent ->
                        // Store progress every 256 KB, and at the end, not on every chunk.
                        if (sent - lastSaved > 256 * 1024 || sent == q.sizeBytes) {
                            lastSaved = sent
                            set(q.id) { it.copy(bytesSent = sent) }
                        }
                    },
                    open = { File(q.path).inputStream() }
                )
                // ...and then into the album, unless the original already went there.
                if (!q.savedToAlbum) PhoneAlbum.saveFile(context, store, q.title, q.mime, File(q.path))
            }
            // Deletes the staging file and drops the entry; the album copy was made before this.
            discard(q.id)
            _landed.value += 1
            return Outcome.Done
        } catch (e: ApiException) {
            return when {
                e.isUnauthorized -> {
                    // Back to the queue, not failed: signing in again resumes it.
                    set(q.id) { it.copy(state = "waiting", bytesSent = 0) }
                    Outcome.SignIn
                }
                e.needsUpdate && e.policy != null -> {
                    set(q.id) { it.copy(state = "waiting", bytesSent = 0) }
                    // Checked non-null in the condition above.
                    Outcome.Update(e.policy!!)
                }
                // The server's answer cannot change by trying again.
                e.statusCode == 413 -> fail(q, context.getString(R.string.lite_refused_big))
                e.statusCode == 415 -> fail(q, context.getString(R.string.lite_refused_type))
                // Any other 4xx except 408 and 429 fails for good, with the server's message when
                // it gives one.
                e.statusCode in 400..499 && e.statusCode != 408 && e.statusCode != 429 ->
                    fail(q, e.message ?: context.getString(R.string.lite_send_failed))
                // 5xx, 408, 429 and the rest are retried later.
                else -> {
                    set(q.id) {
                        it.copy(state = "waiting", bytesSent = 0,
                            error = context.getString(R.string.lite_waiting_internet))
                    }
                    Outcome.Retry
                }
            }
        } catch (e: CancellationException) {
            // A worker stopped or replaced mid-send puts the item back and wakes its successor.
            set(q.id) { it.copy(state = "waiting", bytesSent = 0, percent = null) }
            wake.value += 1
            throw e
        }
    }

    private fun fail(q: QueuedSend, why: String): Outcome {
        set(q.id) {
            it.copy(state = "failed", bytesSent = 0, error = why, permanent = true)
        }
        // Done lets the loop move to the next item without a wait.
        return Outcome.Done// move on; this item stays failed
    }

    /** Surgical update by id. Safe to call from another coroutine while the worker runs. */
    private fun set(id: String, change: (QueuedSend) -> QueuedSend) {
        update { list -> list.map { if (it.id == id) change(it) else it } }
    }

    /* Read, transform, publish and write the index in one synchronized step. */
    @Synchronized
    private fun update(change: (List<QueuedSend>) -> List<QueuedSend>) {
        // Synchronized on the SendQueue object, the same lock as [init], so progress callbacks and
        // UI calls never interleave a read and a write.
        _items.value = change(_items.value)
        save(_items.value)
    }

    private fun indexFile() = File(dir, "queue.json")

    /**
     * A missing or corrupt index yields an empty queue instead of crashing init.
     */
    private fun load(): List<QueuedSend> = runCatching {
        val arr = JSONArray(indexFile().readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            QueuedSend(
                o.getString("id"), o.optString("owner"), o.getString("path"), o.getString("mime"),
                o.optString("title"), o.optLong("sizeBytes"), o.optString("sha256"),
                o.optLong("createdAt"), o.optString("state", "waiting"), 0L,
                o.optString("error").ifEmpty { null }, o.optBoolean("permanent"),
                o.optBoolean("prepared"), savedToAlbum = o.optBoolean("savedToAlbum")
            )
        }.filter { File(it.path).exists() }// a file the OS deleted can never be sent
    }.getOrElse { emptyList() }

    private fun save(list: List<QueuedSend>) {
        // Before init there is no directory, so nothing is written.
        val d = dir ?: return
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject().put("id", it.id).put("owner", it.owner).put("path", it.path)
                    .put("mime", it.mime).put("title", it.title).put("sizeBytes", it.sizeBytes)
                    .put("sha256", it.sha256).put("createdAt", it.createdAt).put("state", it.state)
                    .put("error", it.error ?: "").put("permanent", it.permanent)
                    .put("prepared", it.prepared).put("savedToAlbum", it.savedToAlbum)
            )
        }
        runCatching {
            val tmp = File(d, "queue.json.tmp")
            tmp.writeText(arr.toString())
            tmp.renameTo(indexFile())// a kill mid-write leaves the old index intact
        }
    }

    /**
     * The upload name is the staging file's name plus this extension; other types get none.
     */
    private fun ext(mime: String) = when (mime) {
        "video/webm" -> ".webm"
        "image/jpeg" -> ".jpg"
        "image/webp" -> ".webp"
        "image/gif" -> ".gif"
        "image/png" -> ".png"
        "video/mp4" -> ".mp4"
        else -> ""
    }

    /**
     * Takes the text after the last dot of the whole URI; with no dot it falls to octet-stream,
     * which add refuses.
     */
    internal fun guessMime(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "mp4" -> "video/mp4"
        "mov" -> "video/quicktime"
        "webm" -> "video/webm"
        "heic" -> "image/heic"
        "heif" -> "image/heif"
        "avif" -> "image/avif"// in CONVERT's set, so it is decoded like HEIC
        else -> "application/octet-stream"
    }

    /**
     * Falls back to the URI's last segment when the provider has no name or the query throws.
     */
    internal fun displayName(context: Context, uri: Uri): String? =
        runCatching {
            context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment

    internal fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                d.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return d.digest().joinToString("") { "%02x".format(it) }
    }
}
