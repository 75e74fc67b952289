/*
 * Stand-in for a venue's TV (a device that can't be had here), built on the shared library's
 * TV-side code: LocalHttpServer with LocalVerifier and LocalTls serve the signed /local/v1 API the
 * phone's LocalClient calls (pair with the PIN it prints, status, command, stop, show, sync, unpair,
 * file, and the /guest routes for Guest Cast); DeviceApi pairs it with the backend and polls its
 * plan, PlanStore keeps the plan, MediaCache fetches the media (sha-checked), PlaylistCycler steps
 * through it and each play is reported. Nothing is drawn: what it shows is printed.
 */
package stubs.tv

import com.renvevia.shared.ApiException
import com.renvevia.shared.CastInvite
import com.renvevia.shared.DeviceApi
import com.renvevia.shared.HttpApiClient
import com.renvevia.shared.IsoTime
import com.renvevia.shared.LocalClient
import com.renvevia.shared.LocalEvent
import com.renvevia.shared.LocalHttpServer
import com.renvevia.shared.LocalInfo
import com.renvevia.shared.LocalKey
import com.renvevia.shared.LocalOverrideInfo
import com.renvevia.shared.LocalProtocol
import com.renvevia.shared.LocalRequest
import com.renvevia.shared.LocalResponse
import com.renvevia.shared.LocalTls
import com.renvevia.shared.LocalVerifier
import com.renvevia.shared.MediaCache
import com.renvevia.shared.NextResponse
import com.renvevia.shared.OfflineBundle
import com.renvevia.shared.OfflinePlaylist
import com.renvevia.shared.OfflineStore
import com.renvevia.shared.PairInvite
import com.renvevia.shared.PlanStore
import com.renvevia.shared.PlayItem
import com.renvevia.shared.PlayPlan
import com.renvevia.shared.PlayReport
import com.renvevia.shared.PlaylistCycler
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class TvStandIn(
    val name: String = "Bar TV",
    private val dir: File = Files.createTempDirectory("tv").toFile(),
    /** The backend to pair with; null for a TV that only works on the LAN. */
    backendUrl: String? = null,
    private val now: () -> Long = System::currentTimeMillis,
) {
    val id = "tv-" + LocalProtocol.randomHex(4)
    val identity = LocalTls.Identity.create(name)
    val pin = (100000 + SecureRandom().nextInt(900000)).toString()

    /** The key a guest scans from the screen, and how long it lets guests cast. */
    @Volatile var castKey = LocalProtocol.randomHex(32)
    @Volatile var castUntil = now() + 4 * 3_600_000L
    /** Guest Cast is on unless the venue turned it off for this screen. */
    @Volatile var guestCast = true

    /** Something shown from a phone on the LAN, until [until] (null: until stopped). */
    data class Shown(val title: String, val kind: String, val text: String?, val bgColor: String?, val language: String?,
                     val file: File?, val until: Long?, val by: String, val guest: Boolean)
    @Volatile var shown: Shown? = null
        private set
    @Volatile var identifyUntil = 0L
        private set

    /** The phones paired on the LAN: each one's name and key. */
    val phoneKeys = ConcurrentHashMap<String, String>()
    @Volatile private var venueKey: LocalKey? = null
    private val verifier = LocalVerifier({ keys() }, now)
    private var server: LocalHttpServer? = null
    @Volatile var port = 0
        private set

    private fun keys(): List<String> = listOfNotNull(venueKey?.key, venueKey?.previousKey) + phoneKeys.values + listOf(castKey)

    // ---- the LAN ---------------------------------------------------------------------------

    fun start(port: Int = 8765): Int {
        val s = LocalHttpServer(File(dir, "incoming"), verifier::check, tls = identity, handler = ::handle)
        this.port = s.start(port, if (port == 0) 1 else 10)
        server = s
        return this.port
    }

    fun stop() {
        server?.stop()
        server = null
        wake.release()
    }

    /** The QR text for pairing a phone over the LAN. */
    fun pairInvite(host: String = "127.0.0.1") = PairInvite(host, port, pin, name, identity.fingerprint).encode()

    /** The QR text for Guest Cast. */
    fun castInvite(host: String = "127.0.0.1") = CastInvite(host, port, castKey, name, identity.fingerprint).encode()

    private fun ok() = LocalResponse(200, JSONObject().put("ok", true))

    private fun handle(r: LocalRequest): LocalResponse {
        val sub = r.path.removePrefix("/local/v1")
        val guest = sub.startsWith("/guest/")
        // The cast key opens the /guest routes only, and nothing else opens them.
        if (r.key.isNotEmpty() && guest != (r.key == castKey)) return LocalResponse.error(403, "not allowed")
        if (guest && (!guestCast || now() > castUntil)) return LocalResponse.error(403, "Guest Cast is off on this screen.")
        val route = sub.removePrefix("/guest")
        return try {
            when {
                r.method == "GET" && route == "/hello" -> LocalResponse(200, JSONObject().put("id", id).put("name", name))
                r.method == "POST" && route == "/pair" -> pair(r)
                r.method == "POST" && route == "/cert" -> LocalResponse(200, JSONObject().put("proof", LocalProtocol.certProof(r.key, identity.fingerprint, r.json?.optString("c").orEmpty())))
                r.method == "GET" && route == "/status" -> LocalResponse(200, status(guest))
                r.method == "POST" && route == "/stop" -> stopShowing(r, guest)
                r.method == "POST" && route == "/show" -> show(r, guest)
                guest -> LocalResponse.error(404, "not found")
                r.method == "POST" && route == "/command" -> command(r.json?.optString("type").orEmpty()).let { if (it) ok() else LocalResponse.error(400, "unknown command") }
                r.method == "POST" && route.startsWith("/sync/") -> sync(r, route.removePrefix("/sync/"))
                r.method == "POST" && route == "/unpair" -> { phoneKeys.values.remove(r.key); ok() }
                r.method == "GET" && route.startsWith("/file/") -> fileOf(route.removePrefix("/file/"))?.let { LocalResponse(file = it) } ?: LocalResponse.error(404, "no such file")
                else -> LocalResponse.error(404, "not found")
            }
        } catch (e: IllegalArgumentException) {
            LocalResponse.error(400, e.message ?: "bad request")
        }
    }

    private fun pair(r: LocalRequest): LocalResponse {
        val json = r.json ?: JSONObject()
        if (json.optString("pin") != pin) return LocalResponse.error(403, "That PIN isn't the one on the screen.")
        val phone = json.optString("phone").ifEmpty { "phone" }
        val key = LocalProtocol.randomHex(32)
        phoneKeys[phone] = key
        println("TV $name: paired with $phone")
        return LocalResponse(200, JSONObject().put("id", id).put("name", name).put("key", key))
    }

    private fun status(guest: Boolean): JSONObject {
        val s = shown?.takeIf { it.until == null || it.until > now() }
        val o = JSONObject().put("name", name).put("castUntil", IsoTime.format(castUntil)).put("busy", s != null && !s.guest)
        s?.takeIf { it.guest }?.let { o.put("showing", JSONObject().put("title", it.title).put("expiresAt", it.until?.let(IsoTime::format))) }
        if (guest) return o
        o.put("id", id).put("venue", venueKey?.venue).put("cloudOnline", lastNextMs > now() - 60_000)
            .put("nowPlaying", s?.title ?: cycler.current?.title.orEmpty())
        s?.let { o.put("override", JSONObject().put("title", it.title).put("by", it.by).put("expiresAt", it.until?.let(IsoTime::format))) }
        offline?.let { o.put("playlist", JSONObject().put("version", it.version).put("name", it.name).put("items", it.items.size)) }
        return o
    }

    private fun show(r: LocalRequest, guest: Boolean): LocalResponse {
        val current = shown?.takeIf { it.until == null || it.until > now() }
        if (guest && current != null && !current.guest) return LocalResponse.error(409, "The screen is busy.")
        val json = r.json
        val s = if (r.file != null) {
            val minutes = r.headers["x-ulloo-minutes"]?.toIntOrNull() ?: 0
            val kind = r.headers["x-ulloo-kind"] ?: if (r.headers["content-type"].orEmpty().startsWith("video/")) "video" else "image"
            val kept = File(dir, "shown-${r.sha256}").also { it.delete(); r.file!!.renameTo(it) }
            Shown(URLDecoder.decode(r.headers["x-ulloo-title"].orEmpty(), "UTF-8").ifEmpty { kind }, kind, null, null, null, kept,
                until(minutes, guest), r.by, guest)
        } else {
            val text = json?.optString("text")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 2000 } ?: return LocalResponse.error(400, "Write something to show.")
            Shown(text.lineSequence().first().take(60), "text", text, json.optString("bgColor").ifEmpty { null }, json.optString("language").ifEmpty { null },
                null, until(json.optInt("minutes"), guest), r.by, guest)
        }
        shown = s
        localEvents += LocalEvent(IsoTime.format(now()), "show", s.title, s.by)
        println("TV $name: showing \"${s.title}\" from ${s.by}" + (s.until?.let { " until " + IsoTime.format(it) } ?: ""))
        return LocalResponse(200, JSONObject().put("ok", true).put("until", s.until?.let(IsoTime::format)))
    }

    /** The minutes the phone sends, at least 1 for a guest; 0 minutes means until stopped. */
    private fun until(minutes: Int, guest: Boolean): Long? {
        val m = if (guest) minutes.coerceAtLeast(1) else minutes
        return if (m > 0) now() + m * 60_000L else null
    }

    private fun stopShowing(r: LocalRequest, guest: Boolean): LocalResponse {
        val s = shown
        if (s != null && (!guest || s.guest)) {
            shown = null
            localEvents += LocalEvent(IsoTime.format(now()), "stop", s.title, r.by)
            println("TV $name: stopped \"${s.title}\"")
        }
        return ok()
    }

    private fun command(type: String): Boolean {
        when (type) {
            "identify" -> { identifyUntil = now() + 10_000; println("TV $name: identifying ($name)") }
            "sync", "refresh" -> wake.release()
            "clear_cache" -> cache.clear()
            "restart" -> cycler.update(PlayPlan("none", null, emptyList(), ""))
            "clear_local" -> shown = null
            else -> return false
        }
        return true
    }

    // ---- the playlist a phone syncs without the cloud ------------------------------------------

    private val offlineDir = File(dir, "offline").apply { mkdirs() }
    private val offlineFile = File(dir, "offline-playlist.json")
    @Volatile var offline: OfflinePlaylist? = runCatching { OfflinePlaylist.parse(JSONObject(offlineFile.readText())) }.getOrNull()
        private set
    @Volatile private var pendingSync: OfflinePlaylist? = null

    /** A synced file by its hash, or a cached one (for a peer). */
    fun fileOf(sha256: String): File? = File(offlineDir, sha256.lowercase()).takeIf { it.isFile } ?: cache.fileWithHash(sha256)

    private fun sync(r: LocalRequest, step: String): LocalResponse = when (step) {
        "begin" -> {
            val playlist = OfflinePlaylist.parse(r.json ?: JSONObject())
            pendingSync = playlist
            val missing = playlist.files.mapNotNull { it.sha256 }.distinct().filter { fileOf(it) == null }
            LocalResponse(200, JSONObject().put("missing", JSONArray(missing)))
        }
        "file" -> {
            val wanted = pendingSync?.files?.any { it.sha256 == r.sha256 } == true
            if (!wanted || r.file == null) LocalResponse.error(409, "that file isn't part of this sync")
            else { r.file!!.renameTo(File(offlineDir, r.sha256)); ok() }
        }
        "commit" -> {
            val p = pendingSync
            when {
                p == null || p.version != r.json?.optString("version") -> LocalResponse.error(409, "nothing to commit")
                p.files.any { fileOf(it.sha256!!) == null } -> LocalResponse.error(409, "files are missing")
                else -> {
                    val done = p.copy(syncedAtMs = now())
                    offlineFile.writeText(done.json().toString())
                    offline = done
                    pendingSync = null
                    localEvents += LocalEvent(IsoTime.format(now()), "sync", done.name, r.by)
                    println("TV $name: synced \"${done.name}\" (${done.items.size} items, version ${done.version})")
                    LocalResponse(200, JSONObject().put("version", done.version).put("items", done.items.size))
                }
            }
        }
        else -> LocalResponse.error(404, "not found")
    }

    // ---- the cloud -------------------------------------------------------------------------

    private val api: DeviceApi? = backendUrl?.let { HttpApiClient(it) }
    val cache = MediaCache(File(dir, "cache"))
    val plans = PlanStore(File(dir, "plan.json"))
    val bundles = OfflineStore(File(dir, "bundle.json"))
    val cycler = PlaylistCycler()
    @Volatile var deviceId: String? = null
        private set
    var deviceToken: String? = null
        private set
    private var pairing: Pair<String, String>? = null
    @Volatile private var lastNextMs = 0L
    private var playingSince = 0L
    private val localEvents = CopyOnWriteArrayList<LocalEvent>()
    private val wake = java.util.concurrent.Semaphore(0)

    /** Starts pairing with the backend and returns the code a phone claims. */
    fun pairWithCloud(): String {
        val start = runBlocking { api!!.startPairing() }
        pairing = start.code to start.pairingSecret
        println("TV $name: pairing code ${start.code}")
        return start.code
    }

    /** Waits until a phone has claimed the code; true once paired. */
    fun awaitClaim(timeoutMs: Long = 60_000): Boolean {
        val (code, secret) = pairing ?: return deviceId != null
        val start = now()
        while (now() - start < timeoutMs) {
            val s = runBlocking { api!!.pairingStatus(code, secret) }
            if (s.claimed) {
                deviceId = s.deviceId; deviceToken = s.deviceToken; pairing = null
                println("TV $name: paired as \"${s.deviceName}\" of ${s.accountName}")
                return true
            }
            Thread.sleep(500)
        }
        return false
    }

    /**
     * One round with the backend: fetch the plan, keep it, cache its media, step to the next item
     * that is ready and report what played. Without the backend it plays the kept plan.
     */
    fun pollOnce(): NextResponse? {
        val id = deviceId ?: return null
        val token = deviceToken!!
        val next = try {
            runBlocking { api!!.next(id, token, APP_VERSION) }.also { lastNextMs = now() }
        } catch (e: ApiException) {
            println("TV $name: backend unreachable (${e.message}), playing what it kept")
            play(bundles.load()?.planAt(now())?.items ?: plans.load()?.plan?.items, null)
            return null
        }
        plans.save(next)
        guestCast = next.guestCast
        if (venueKey?.version != next.localKeyVersion) venueKey = runBlocking { api!!.localKey(id, token) }
        if (next.offlineVersion != null && bundles.load()?.version != next.offlineVersion) {
            runCatching { runBlocking { api!!.offline(id, token) } }.getOrNull()?.let(bundles::save)
        }
        next.commands.forEach { command(it.type) }
        cache.fromPeers = { sha, dest -> next.peers.any { p -> runCatching { LocalClient(p.lanIp, p.port, { venueKey }, id).fetchFile(sha, dest) }.getOrDefault(false) } }
        val played = cycler.current
        val previousStart = playingSince
        next.plan.items.filter { it.needsDownload }.forEach { item ->
            runCatching { cache.ensure(item) }.onFailure { println("TV $name: couldn't fetch ${item.title}: ${it.message}") }
        }
        cache.trim(next.plan.items)
        cycler.update(next.plan)
        play(null, next)
        val plays = listOfNotNull(played?.takeIf { it.kind != PlayItem.KIND_GAME && previousStart > 0 }?.let {
            PlayReport(it.key, IsoTime.format(previousStart), now() - previousStart)
        })
        val s = shown
        runBlocking {
            api!!.report(id, token, plays, next.commands.map { it.id }, null,
                local = LocalInfo("127.0.0.1", port, s?.let { LocalOverrideInfo(it.title, it.until?.let(IsoTime::format).orEmpty(), it.by) }),
                localEvents = localEvents.toList())
        }
        localEvents.clear()
        return next
    }

    private fun play(kept: List<PlayItem>?, next: NextResponse?) {
        if (next == null) {
            val items = kept ?: offline?.plan()?.items ?: return
            cycler.update(PlayPlan("kept", null, items, items.joinToString { it.key }))
        }
        val item = cycler.advance { !it.needsDownload || cache.isCached(it) || fileOf(it.sha256.orEmpty()) != null }
        playingSince = now()
        println("TV $name: now playing " + (item?.let { "\"${it.title}\" (${it.kind})" } ?: "nothing"))
    }

    /** Polls the backend in the background, as often as it asks. */
    fun runCloud() {
        Thread({
            while (server != null) {
                val next = runCatching { pollOnce() }.getOrNull()
                wake.tryAcquire((next?.pollAfterSec ?: 5).toLong(), java.util.concurrent.TimeUnit.SECONDS)
            }
        }, "tv-cloud").apply { isDaemon = true; start() }
    }

    companion object {
        const val APP_VERSION = "tv-stand-in/1.0"

        /** Runs on its own: -Dtv.port, -Dtv.name, -Dtv.backend (the backend's URL, to pair with it). */
        @JvmStatic
        fun main(args: Array<String>) {
            com.renvevia.shared.ClientId.set("tv", APP_VERSION.substringAfter('/'), 1, "stand-in", 0)
            val tv = TvStandIn(System.getProperty("tv.name", "Bar TV"), backendUrl = System.getProperty("tv.backend"))
            val port = tv.start(System.getProperty("tv.port", "8765").toInt())
            println("TV ${tv.name} on the LAN at 127.0.0.1:$port, PIN ${tv.pin}")
            println("Pairing QR: ${tv.pairInvite()}")
            println("Guest Cast QR: ${tv.castInvite()}")
            if (tv.api != null) {
                tv.pairWithCloud()
                if (tv.awaitClaim(Long.MAX_VALUE)) tv.runCloud()
            }
            Thread.currentThread().join()
        }
    }
}
