/*
 * Stand-in for the app's backend (a server that commands the venue's screens, which can't be had
 * here). One in-memory store behind the JDK's HttpServer answers every route HttpApiClient and the
 * device API call, with the same conventions: Bearer tokens, X-HTTP-Method-Override for PATCH,
 * {error, code, policy} error bodies (401, 403, 404, 426), the X-Ulloo-Policy stamp on every reply,
 * ETag / 304 on a device's next, chunked multipart uploads whose bytes it keeps and serves back.
 * What one call writes, a later call reads. It holds nothing until a run creates it.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(
    /** "open", "invite" (a sign-up needs [inviteCode]) or "waitlist". */
    @Volatile var signupMode: String = "open",
    @Volatile var inviteCode: String? = null,
    /** The client policy served; with severity "required", outdated clients get 426. */
    policy: JSONObject = noUpdate(),
    /** How long a sign-in token stays valid. */
    @Volatile var tokenLifetimeMs: Long = 30L * 86_400_000,
) {
    @Volatile var policy: JSONObject = policy
    /** Path prefixes that answer 503 for now, as a backend in trouble does. */
    @Volatile var outage: Set<String> = emptySet()

    private var server: HttpServer? = null

    /** The base URL once [start]ed, e.g. http://127.0.0.1:41234. */
    lateinit var url: String
        private set

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> ex.use { serve(it) } }
        s.executor = java.util.concurrent.Executors.newFixedThreadPool(8)
        s.start()
        server = s
        url = "http://127.0.0.1:${s.address.port}"
        return url
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---- the store -------------------------------------------------------------------------

    private class Session(val userId: String, val expiresAt: Long)

    private val accounts = LinkedHashMap<String, JSONObject>()
    private val users = LinkedHashMap<String, JSONObject>()
    private val sessions = HashMap<String, Session>()
    private val devices = LinkedHashMap<String, JSONObject>()
    private val deviceTokens = HashMap<String, String>()
    private val pairings = HashMap<String, JSONObject>()
    private val media = LinkedHashMap<String, JSONObject>()
    private val files = HashMap<String, ByteArray>()
    private val playlists = LinkedHashMap<String, JSONObject>()
    private val groups = LinkedHashMap<String, JSONObject>()
    private val schedules = LinkedHashMap<String, JSONObject>()
    private val events = LinkedHashMap<String, JSONObject>()
    private val games = LinkedHashMap<String, JSONObject>()
    private val tickets = LinkedHashMap<String, JSONObject>()
    private val aiJobs = LinkedHashMap<String, JSONObject>()
    private val audit = ArrayList<JSONObject>()
    private val plays = ArrayList<JSONObject>()
    private val waitlist = ArrayList<JSONObject>()
    private var nextId = 1
    private val random = SecureRandom()

    private fun id(prefix: String) = prefix + (nextId++)
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun now() = Instant.now()
    private fun iso(t: Instant) = t.truncatedTo(ChronoUnit.SECONDS).toString()
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    // ---- one request -----------------------------------------------------------------------

    private class Fail(val status: Int, message: String, val code: String? = null) : Exception(message)

    private inner class Call(val ex: HttpExchange, val method: String, val path: String, val params: List<String>) {
        val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw: ByteArray by lazy { ex.requestBody.readBytes() }
        val json: JSONObject by lazy { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8)) }
        val bearer: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        var user: JSONObject? = null
        var device: JSONObject? = null
        val me get() = user!!
        val account get() = accounts.getValue(me.getString("accountId"))
        fun str(key: String): String? = if (json.has(key) && !json.isNull(key)) json.getString(key) else null
    }

    private enum class Auth { NONE, USER, EDIT, MANAGE, DEVICE }
    private inner class Route(val method: String, val pattern: Regex, val auth: Auth, val handle: Call.() -> Any?)

    private val routes = ArrayList<Route>()
    private fun on(method: String, path: String, auth: Auth = Auth.USER, handle: Call.() -> Any?) {
        routes += Route(method, Regex("^" + path.replace(Regex("\\{\\w+}"), "([^/]+)") + "$"), auth, handle)
    }

    private fun serve(ex: HttpExchange) {
        ex.responseHeaders.add("X-Ulloo-Policy", policy.optString("stamp"))
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val path = ex.requestURI.rawPath
        try {
            if (outage.any { path.startsWith(it) }) throw Fail(503, "The service is busy. Try again soon.")
            if (path.startsWith("/files/")) return file(ex, path.removePrefix("/files/"))
            val match = routes.firstNotNullOfOrNull { r ->
                if (r.method != method) null else r.pattern.find(path)?.let { r to it.groupValues.drop(1).map { v -> URLDecoder.decode(v, "UTF-8") } }
            } ?: throw Fail(404, "not found")
            val (route, params) = match
            val call = Call(ex, method, path, params)
            call.raw // read the body before answering
            val result = synchronized(this) {
                checkUpdate(call, path)
                authorize(call, route.auth)
                route.handle(call)
            }
            when (result) {
                is Reply -> send(ex, result.status, result.body, result.headers)
                null, is Unit -> send(ex, 200, JSONObject())
                else -> send(ex, 200, result)
            }
        } catch (e: Fail) {
            val body = JSONObject().put("error", e.message)
            e.code?.let { body.put("code", it) }
            if (e.status == 426) body.put("policy", policy)
            send(ex, e.status, body)
        } catch (e: org.json.JSONException) {
            send(ex, 400, JSONObject().put("error", "malformed request: ${e.message}"))
        }
    }

    private class Reply(val status: Int, val body: Any?, val headers: Map<String, String> = emptyMap())

    private fun send(ex: HttpExchange, status: Int, body: Any?, headers: Map<String, String> = emptyMap()) {
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (body == null) { ex.sendResponseHeaders(status, -1); return }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Media bytes, with Range support so a screen can resume a download. */
    private fun file(ex: HttpExchange, id: String) {
        val bytes = synchronized(this) { files[id] } ?: return send(ex, 404, JSONObject().put("error", "no such file"))
        val m = synchronized(this) { media[id] }
        ex.responseHeaders.add("Content-Type", m?.optString("mime")?.ifEmpty { null } ?: "application/octet-stream")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val from = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toLong() }
        if (from != null) {
            if (from >= bytes.size) { ex.sendResponseHeaders(416, -1); return }
            ex.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            ex.sendResponseHeaders(206, bytes.size - from)
            ex.responseBody.write(bytes, from.toInt(), bytes.size - from.toInt())
        } else {
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }

    /** With a required update, clients older than the policy's latest code get 426. */
    private fun checkUpdate(call: Call, path: String) {
        if (policy.optString("severity") != "required") return
        if (path == "/api/client-policy" || path == "/api/auth/config" || path == "/healthz") return
        val code = call.ex.requestHeaders.getFirst("X-Ulloo-Client")?.let { Regex("\\+(\\d+)").find(it)?.groupValues?.get(1)?.toIntOrNull() } ?: 0
        if (code < policy.optInt("latestCode", Int.MAX_VALUE)) throw Fail(426, "This version of the app is too old. Update it to carry on.", "update_required")
    }

    private fun authorize(call: Call, auth: Auth) {
        when (auth) {
            Auth.NONE -> {}
            Auth.DEVICE -> {
                val deviceId = deviceTokens[call.bearer] ?: throw Fail(401, "unknown device", "device_unknown")
                if (call.params.firstOrNull() != deviceId) throw Fail(403, "not this device")
                call.device = devices.getValue(deviceId)
            }
            else -> {
                val s = sessions[call.bearer] ?: throw Fail(401, "Please sign in again.", "signed_out")
                if (s.expiresAt < System.currentTimeMillis()) {
                    sessions.remove(call.bearer)
                    throw Fail(401, "Your session has expired. Please sign in again.", "expired")
                }
                call.user = users.getValue(s.userId)
                val role = call.me.getString("role")
                if (auth == Auth.EDIT && role != "admin" && role != "content_creator") throw Fail(403, "Your role can't change content.", "forbidden")
                if (auth == Auth.MANAGE && role != "admin") throw Fail(403, "Only an admin can do that.", "forbidden")
            }
        }
    }

    private fun Call.log(action: String, target: String) {
        audit += JSONObject().put("accountId", me.getString("accountId")).put("at", iso(now()))
            .put("actor", me.getString("email")).put("action", action).put("target", target)
            .put("ip", ex.remoteAddress.address.hostAddress)
    }

    private fun Map<String, JSONObject>.mine(call: Call, id: String, what: String): JSONObject =
        this[id]?.takeIf { it.optString("accountId") == call.me.getString("accountId") } ?: throw Fail(404, "no such $what")

    private fun Map<String, JSONObject>.ofAccount(accountId: String) = values.filter { it.optString("accountId") == accountId }

    private fun JSONObject.public(vararg hide: String) = JSONObject(this, keys().asSequence().filter { it !in hide && it != "accountId" }.toList().toTypedArray())

    // ---- accounts and people ---------------------------------------------------------------

    private fun memberJson(u: JSONObject) = JSONObject().put("id", u.getString("id")).put("email", u.getString("email"))
        .put("role", u.getString("role")).put("invitePending", u.optBoolean("invitePending"))
        .put("inviteExpiresAt", u.opt("inviteExpiresAt")).put("mustChangePassword", u.optBoolean("mustChangePassword"))

    private fun accountJson(a: JSONObject) = a.public("localKey", "previousKey", "keyVersion", "supportUntil", "supportBy")

    private fun signIn(u: JSONObject): JSONObject {
        val token = hex(24)
        sessions[token] = Session(u.getString("id"), System.currentTimeMillis() + tokenLifetimeMs)
        return JSONObject().put("token", token).put("userId", u.getString("id"))
            .put("accountId", u.getString("accountId")).put("role", u.getString("role"))
    }

    private fun userByEmail(email: String) = users.values.firstOrNull { it.getString("email").equals(email.trim(), ignoreCase = true) }

    private fun newUser(accountId: String, email: String, role: String, password: String?) = JSONObject()
        .put("id", id("u")).put("accountId", accountId).put("email", email.trim()).put("role", role)
        .put("password", password).also { users[it.getString("id")] = it }

    private fun localKeyJson(a: JSONObject) = JSONObject().put("key", a.getString("localKey"))
        .put("previousKey", a.opt("previousKey")).put("version", a.getInt("keyVersion")).put("venue", a.getString("id"))

    init {
        on("POST", "/api/auth/signup", Auth.NONE) {
            when (signupMode) {
                "waitlist" -> throw Fail(403, "Sign-up is by waitlist for now.", "waitlist")
                "invite" -> if (str("inviteCode") == null || str("inviteCode") != inviteCode) throw Fail(403, "That access code isn't valid.", "invite_code")
            }
            val email = str("email")?.takeIf { '@' in it } ?: throw Fail(400, "Enter a valid e-mail address.")
            val password = str("password")?.takeIf { it.length >= 8 } ?: throw Fail(400, "The password needs at least 8 characters.")
            if (userByEmail(email) != null) throw Fail(409, "That e-mail already has an account. Sign in instead.", "exists")
            val account = JSONObject().put("id", id("a")).put("name", str("accountName").orEmpty().trim())
                .put("timezone", str("timezone") ?: "UTC").put("language", "en").put("aiCredits", 10)
                .put("eventRetentionDays", 30).put("needsSetup", true).put("downloads", JSONObject(defaultDownloads))
                .put("localKey", hex(32)).put("keyVersion", 1)
            accounts[account.getString("id")] = account
            // The first user of an account is its admin.
            signIn(newUser(account.getString("id"), email, "admin", password))
        }
        on("POST", "/api/auth/login", Auth.NONE) {
            val u = userByEmail(str("email").orEmpty())
            if (u == null || u.optString("password").isEmpty() || u.optString("password") != str("password")) throw Fail(401, "Wrong e-mail or password.", "bad_credentials")
            signIn(u)
        }
        on("POST", "/api/auth/forgot", Auth.NONE) {
            JSONObject().put("message", "If an account uses ${str("email").orEmpty().trim()}, a reset link is on its way.")
        }
        on("POST", "/api/waitlist", Auth.NONE) {
            if (str("email")?.contains('@') != true) throw Fail(400, "Enter a valid e-mail address.")
            waitlist += JSONObject(json.toString()).put("at", iso(now()))
            JSONObject().put("position", waitlist.size)
        }
        on("GET", "/api/auth/config", Auth.NONE) {
            JSONObject().put("signupMode", signupMode)
                .put("businessTypes", JSONArray(businessTypes.map { (k, v) -> JSONObject().put("key", k).put("label", v) }))
                .put("tvInstall", JSONObject().put("playUrl", "$url/get/player").put("shortUrl", "$url/tv")
                    .put("downloaderCode", "482913").put("downloadPage", "$url/get"))
                .put("browserPlayer", JSONObject().put("url", "$url/player"))
        }
        on("GET", "/api/client-policy", Auth.NONE) { this@BackendStandIn.policy }
        on("GET", "/api/ui-settings", Auth.NONE) {
            JSONObject().put("secondsSteps", JSONArray(listOf(5, 8, 10, 15, 20, 30, 45, 60, 90, 120, 300)))
                .put("undo", JSONArray(listOf("media", "playlist", "schedule", "member", "takeOff"))).put("undoSec", 6)
        }
        on("GET", "/api/languages", Auth.NONE) {
            JSONArray(languages.map { (c, n, nat) -> JSONObject().put("code", c).put("name", n).put("native", nat).put("rtl", c in setOf("ar", "ur", "fa")) })
        }
        on("GET", "/healthz", Auth.NONE) { JSONObject().put("version", "stand-in").put("commit", "local") }

        on("GET", "/api/me") {
            JSONObject().put("user", memberJson(me)).put("account", accountJson(account)).put("policy", this@BackendStandIn.policy)
        }
        on("POST", "/api/me/password") {
            if (me.optString("password") != str("current")) throw Fail(403, "The current password is wrong.", "bad_credentials")
            me.put("password", str("new")?.takeIf { it.length >= 8 } ?: throw Fail(400, "The password needs at least 8 characters."))
            me.put("mustChangePassword", false)
            log("account.password_reset", me.getString("email"))
        }
        on("POST", "/api/auth/logout") { sessions.remove(bearer); null }
        on("POST", "/api/account/setup", Auth.MANAGE) {
            account.put("name", str("name")?.trim()?.ifEmpty { null } ?: throw Fail(400, "Give the venue a name."))
                .put("businessType", str("businessType")).put("timezone", zone(str("timezone")).id).put("needsSetup", false)
            log("account.setup", account.getString("name"))
            accountJson(account)
        }
        on("PATCH", "/api/account", Auth.MANAGE) {
            str("timezone")?.let { account.put("timezone", zone(it).id) }
            if (json.has("fallbackPlaylistId")) account.put("fallbackPlaylistId", str("fallbackPlaylistId")?.let { playlists.mine(this, it, "playlist").getString("id") })
            if (json.has("eventRetentionDays")) account.put("eventRetentionDays", json.getInt("eventRetentionDays"))
            json.optJSONObject("downloads")?.let { d -> account.put("downloads", JSONObject(account.getJSONObject("downloads").toString()).also { cur -> d.keys().forEach { k -> cur.put(k, d.get(k)) } }) }
            log("account.updated", account.getString("name"))
            accountJson(account)
        }
        fun Call.supportAccess() = JSONObject().put("active", account.optLong("supportUntil") > System.currentTimeMillis())
            .put("until", account.optLong("supportUntil").takeIf { it > System.currentTimeMillis() }?.let { iso(Instant.ofEpochMilli(it)) })
            .put("grantedBy", account.opt("supportBy"))
        on("GET", "/api/account/support-access", Auth.MANAGE) { supportAccess() }
        on("PUT", "/api/account/support-access", Auth.MANAGE) {
            account.put("supportUntil", System.currentTimeMillis() + json.getInt("hours") * 3_600_000L).put("supportBy", me.getString("email"))
            log("support.access_granted", "${json.getInt("hours")} h"); supportAccess()
        }
        on("DELETE", "/api/account/support-access", Auth.MANAGE) {
            account.remove("supportUntil"); log("support.access_revoked", "support access"); supportAccess()
        }
        on("GET", "/api/account/local-key", Auth.MANAGE) { localKeyJson(account) }
        on("POST", "/api/account/local-key/rotate", Auth.MANAGE) {
            account.put("previousKey", account.getString("localKey")).put("localKey", hex(32)).put("keyVersion", account.getInt("keyVersion") + 1)
            log("account.local_key_rotated", "version ${account.getInt("keyVersion")}"); localKeyJson(account)
        }

        on("GET", "/api/team") { JSONArray(users.ofAccount(me.getString("accountId")).map(::memberJson)) }
        on("POST", "/api/team", Auth.MANAGE) {
            val email = str("email")?.takeIf { '@' in it } ?: throw Fail(400, "Enter a valid e-mail address.")
            if (userByEmail(email) != null) throw Fail(409, "$email already has an account.", "exists")
            val role = str("role")?.takeIf { it in setOf("admin", "content_creator", "viewer") } ?: "viewer"
            val password = str("password")
            val u = newUser(me.getString("accountId"), email, role, password)
            log("team.invited", email)
            if (password != null) memberJson(u.put("mustChangePassword", true)) else invite(u, !json.optBoolean("noEmail"))
        }
        on("POST", "/api/team/{id}/invite", Auth.MANAGE) {
            val u = users.mine(this, params[0], "teammate")
            if (!u.optBoolean("invitePending")) throw Fail(409, "${u.getString("email")} has already joined.")
            log("team.reinvite", u.getString("email")); invite(u, !json.optBoolean("noEmail"))
        }
        on("PATCH", "/api/team/{id}", Auth.MANAGE) {
            val u = users.mine(this, params[0], "teammate")
            u.put("role", str("role")?.takeIf { it in setOf("admin", "content_creator", "viewer") } ?: throw Fail(400, "Unknown role."))
            log("team.role_changed", "${u.getString("email")} → ${u.getString("role")}"); memberJson(u)
        }
        on("DELETE", "/api/team/{id}", Auth.MANAGE) {
            val u = users.mine(this, params[0], "teammate")
            if (u === me) throw Fail(409, "You can't remove yourself.")
            users.remove(u.getString("id")); sessions.values.removeIf { it.userId == u.getString("id") }
            log("team.removed", u.getString("email")); null
        }
        on("POST", "/api/team/{id}/password", Auth.MANAGE) {
            val u = users.mine(this, params[0], "teammate")
            u.put("password", str("password")?.takeIf { it.length >= 8 } ?: throw Fail(400, "The password needs at least 8 characters.")).put("mustChangePassword", true)
            log("team.password_reset", u.getString("email")); JSONObject()
        }

        on("GET", "/api/support") { JSONArray(tickets.ofAccount(me.getString("accountId")).filter { canManage(me) || it.optString("userId") == me.getString("id") }.map { it.public("userId") }) }
        on("GET", "/api/support/{id}") { tickets.mine(this, params[0], "request").public("userId") }
        on("POST", "/api/support") {
            val t = ticket(me.getString("accountId"), str("category") ?: "other", str("subject").orEmpty(), str("message").orEmpty(), me.getString("email"))
            t.put("userId", me.getString("id")).put("diagnostics", json.optJSONObject("diagnostics"))
            log("support.request", t.getString("subject")); t.public("userId", "diagnostics")
        }
        on("POST", "/api/support/{id}/reply") {
            val t = tickets.mine(this, params[0], "request")
            if (t.getString("status") == "closed") throw Fail(409, "This request is closed.")
            t.getJSONArray("messages").put(message("user", me.getString("email"), str("message").orEmpty()))
            t.put("status", "open").put("updatedAt", iso(now())); t.public("userId", "diagnostics")
        }
    }

    private fun canManage(u: JSONObject) = u.getString("role") == "admin"

    private fun Call.invite(u: JSONObject, email: Boolean): JSONObject {
        val token = hex(12)
        u.put("invitePending", true).put("inviteToken", token).put("inviteExpiresAt", iso(now().plus(7, ChronoUnit.DAYS)))
        return memberJson(u).put("inviteUrl", "$url/join/$token").put("emailed", email)
    }

    private fun message(from: String, author: String, body: String) = JSONObject().put("id", id("msg")).put("from", from)
        .put("author", author).put("body", body).put("at", iso(now()))

    private fun ticket(accountId: String, category: String, subject: String, body: String, author: String) = JSONObject()
        .put("id", id("t")).put("accountId", accountId).put("subject", subject.ifBlank { body.take(60) }).put("category", category)
        .put("status", "open").put("updatedAt", iso(now())).put("messages", JSONArray().put(message("user", author, body)))
        .also { tickets[it.getString("id")] = it }

    private fun zone(id: String?): ZoneId = runCatching { ZoneId.of(id ?: "UTC") }.getOrElse { throw Fail(400, "Unknown time zone $id.") }

    // ---- screens -----------------------------------------------------------------------------

    /** A screen is online when it has asked for its plan in the last 90 seconds. */
    private fun online(d: JSONObject) = d.optLong("seenMs") > System.currentTimeMillis() - 90_000

    private fun deviceJson(d: JSONObject): JSONObject {
        val plan = planFor(d)
        val o = d.public("token", "publish", "commands", "loop", "loopId", "seenMs", "code", "installId")
        o.put("status", if (online(d)) "online" else "offline").put("source", plan.getString("source"))
            .put("nowPlaying", plan.optString("name").ifEmpty { plan.getJSONArray("items").optJSONObject(0)?.optString("title") })
            .put("hasOverride", d.has("publish"))
            .put("groupIds", JSONArray(groups.values.filter { g -> g.getJSONArray("deviceIds").values().contains(d.getString("id")) }.map { it.getString("id") }))
            .put("eventName", liveEventOf(d)?.getString("name"))
            .put("preview", JSONArray(plan.getJSONArray("items").objects().take(3).map { i ->
                JSONObject().put("kind", i.getString("kind")).put("title", i.optString("title")).put("url", i.opt("url"))
                    .put("text", i.opt("text")).put("bgColor", i.opt("bgColor")).put("textColor", i.opt("textColor")).put("thumbUrl", i.opt("url"))
            }))
        d.optJSONObject("publish")?.let { p -> o.put("override", JSONObject().put("title", p.optString("title")).put("adhoc", p.optBoolean("adhoc")).put("expiresAt", p.opt("expiresAt"))) }
        return o
    }

    private fun Call.screen(id: String) = devices.mine(this, id, "screen")

    private fun publish(d: JSONObject, p: JSONObject, minutes: Int) {
        if (minutes > 0) p.put("expiresAt", iso(now().plus(minutes.toLong(), ChronoUnit.MINUTES)))
        d.put("publish", p)
    }

    private fun command(d: JSONObject, type: String) {
        d.getJSONArray("commands").put(JSONObject().put("id", id("c")).put("type", type))
    }

    init {
        on("POST", "/api/devices/pair/start", Auth.NONE) {
            val d = JSONObject().put("id", id("d")).put("name", "").put("commands", JSONArray())
                .put("origin", JSONObject().put("os", ex.requestHeaders.getFirst("X-Ulloo-Client").orEmpty()).put("openedAt", iso(now())))
            var code: String
            do code = (100000 + random.nextInt(900000)).toString() while (pairings.containsKey(code))
            val secret = hex(16)
            val expires = now().plusSeconds(300)
            pairings[code] = JSONObject().put("deviceId", d.getString("id")).put("secret", secret).put("expiresAt", iso(expires)).put("device", d)
            JSONObject().put("deviceId", d.getString("id")).put("code", code).put("pairingSecret", secret).put("expiresAt", iso(expires)).put("ttlSeconds", 300)
        }
        on("GET", "/api/devices/pair/status", Auth.NONE) {
            val p = pairings[query["code"]] ?: throw Fail(404, "no such pairing code")
            if (p.getString("secret") != ex.requestHeaders.getFirst("X-Pairing-Secret")) throw Fail(403, "wrong pairing secret")
            val d = devices[p.getString("deviceId")]
            val out = JSONObject().put("claimed", d != null)
            if (d != null) {
                pairings.remove(query["code"])
                out.put("deviceId", d.getString("id")).put("deviceToken", d.getString("token")).put("deviceName", d.getString("name"))
                    .put("accountName", accounts.getValue(d.getString("accountId")).getString("name"))
            }
            out
        }
        fun Call.pairing(): JSONObject {
            val p = pairings[(str("code") ?: query["code"])?.filter(Char::isDigit)] ?: throw Fail(404, "That code isn't showing on any screen. Check it and try again.", "bad_code")
            if (Instant.parse(p.getString("expiresAt")).isBefore(now())) throw Fail(410, "That code has expired. The screen shows a new one.", "expired_code")
            return p
        }
        on("GET", "/api/devices/pair/preview") {
            val d = pairing().getJSONObject("device")
            val known = devices.ofAccount(me.getString("accountId")).firstOrNull { it.optString("installId").isNotEmpty() && it.optString("installId") == d.optString("installId") }
            JSONObject().put("origin", d.getJSONObject("origin")).put("farKm", 0)
                .put("knownAs", known?.let { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")) })
        }
        on("POST", "/api/devices/pair/claim", Auth.MANAGE) {
            val p = pairing()
            val d = p.getJSONObject("device")
            if (devices.containsKey(d.getString("id"))) throw Fail(409, "That screen is already paired.")
            str("replaces")?.let { old -> screen(old); devices.remove(old); deviceTokens.values.remove(old) }
            val token = hex(24)
            d.put("accountId", me.getString("accountId")).put("name", str("name")?.trim()?.ifEmpty { null } ?: "Screen ${devices.size + 1}").put("token", token)
            devices[d.getString("id")] = d
            deviceTokens[token] = d.getString("id")
            log("screen.paired", d.getString("name")); deviceJson(d)
        }
        on("GET", "/api/devices") { JSONArray(devices.ofAccount(me.getString("accountId")).map(::deviceJson)) }
        on("GET", "/api/devices/{id}") { deviceJson(screen(params[0])) }
        on("PATCH", "/api/devices/{id}", Auth.EDIT) {
            val d = screen(params[0])
            for (k in listOf("name", "place", "display")) if (json.has(k)) d.put(k, str(k)?.ifEmpty { null })
            if (json.has("fallbackPlaylistId")) d.put("fallbackPlaylistId", str("fallbackPlaylistId")?.ifEmpty { null }?.let { playlists.mine(this, it, "playlist").getString("id") })
            for (k in listOf("countAudience", "guestCast")) if (json.has(k)) d.put(k, json.getBoolean(k))
            log(if (!json.has("guestCast")) "screen.update" else if (json.getBoolean("guestCast")) "screen.guest_cast_on" else "screen.guest_cast_off", d.getString("name")); deviceJson(d)
        }
        on("DELETE", "/api/devices/{id}", Auth.MANAGE) {
            val d = screen(params[0])
            devices.remove(d.getString("id")); deviceTokens.remove(d.getString("token"))
            groups.values.forEach { g -> g.put("deviceIds", JSONArray(g.getJSONArray("deviceIds").values().filter { it != d.getString("id") })) }
            log("screen.unpaired", d.getString("name")); null
        }
        on("POST", "/api/devices/{id}/publish", Auth.EDIT) {
            val d = screen(params[0])
            val p = when {
                str("mediaId") != null -> media.mine(this, str("mediaId")!!, "media").let { m -> JSONObject().put("mediaId", m.getString("id")).put("title", m.getString("title")).put("adhoc", m.optBoolean("adhoc")) }
                str("playlistId") != null -> playlists.mine(this, str("playlistId")!!, "playlist").let { pl -> JSONObject().put("playlistId", pl.getString("id")).put("title", pl.getString("name")) }
                str("mediaUrl") != null -> JSONObject().put("mediaUrl", str("mediaUrl")).put("title", str("title").orEmpty()).put("adhoc", true)
                else -> throw Fail(400, "Say what to publish.")
            }
            publish(d, p, json.optInt("durationMinutes"))
            log("screen.publish", "${p.getString("title")} → ${d.getString("name")}"); JSONObject()
        }
        on("DELETE", "/api/devices/{id}/publish", Auth.EDIT) { screen(params[0]).remove("publish"); JSONObject() }
        on("POST", "/api/devices/{id}/commands", Auth.EDIT) {
            val d = screen(params[0])
            val type = str("type")?.takeIf { it in commandTypes } ?: throw Fail(400, "Unknown command.")
            command(d, type); log("screen.command", "$type → ${d.getString("name")}"); JSONObject()
        }
        on("POST", "/api/devices/{id}/sync", Auth.EDIT) {
            val d = screen(params[0])
            command(d, "sync"); if (query["now"] == "1") d.put("downloadNow", true); JSONObject()
        }
        on("GET", "/api/devices/{id}/loop") { loopJson(screen(params[0])) }
        on("POST", "/api/devices/{id}/loop/items", Auth.EDIT) {
            val d = screen(params[0])
            val m = media.mine(this, str("mediaId") ?: throw Fail(400, "mediaId is needed"), "media")
            val loop = d.optJSONArray("loop") ?: JSONArray().also { fresh ->
                // Starting a loop over a default playlist: keep a copy of it, or start with none.
                if (str("keep") == "copy") defaultPlaylist(d)?.getJSONArray("items")?.objects()?.forEach { fresh.put(JSONObject(it.toString())) }
                d.put("loop", fresh).put("loopId", id("l"))
            }
            val items = loop.objects().filter { it.optString("mediaId") != m.getString("id") }.toMutableList()
            items.add(json.optInt("position").coerceIn(0, items.size), JSONObject().put("mediaId", m.getString("id")))
            d.put("loop", JSONArray(items))
            m.put("shows", m.optInt("shows") + 1)
            log("loop.add", "${m.getString("title")} → ${d.getString("name")}"); loopJson(d)
        }
        on("PATCH", "/api/devices/{id}/loop/items/{mediaId}", Auth.EDIT) {
            val d = screen(params[0])
            val item = d.optJSONArray("loop")?.objects()?.firstOrNull { it.optString("mediaId") == params[1] } ?: throw Fail(404, "not on this screen")
            item.put("durationSec", json.getInt("durationSec")); loopJson(d)
        }
        on("DELETE", "/api/devices/{id}/loop/items/{mediaId}", Auth.EDIT) {
            val d = screen(params[0])
            d.optJSONArray("loop")?.let { l -> d.put("loop", JSONArray(l.objects().filter { it.optString("mediaId") != params[1] })) }
            log("loop.remove", params[1]); loopJson(d)
        }
        on("DELETE", "/api/devices/{id}/loop", Auth.EDIT) { val d = screen(params[0]); d.remove("loop"); d.remove("loopId"); null }
    }

    private fun defaultPlaylist(d: JSONObject): JSONObject? =
        (d.optString("fallbackPlaylistId").ifEmpty { null } ?: accounts[d.getString("accountId")]?.optString("fallbackPlaylistId")?.ifEmpty { null })?.let { playlists[it] }

    private fun loopJson(d: JSONObject): JSONObject {
        val loop = d.optJSONArray("loop")
        val entries = loop?.objects().orEmpty().mapNotNull { i -> media[i.optString("mediaId")]?.let { m -> i to m } }
        val def = defaultPlaylist(d)
        val plan = planFor(d)
        return JSONObject().put("screen", deviceJson(d)).put("loopId", d.opt("loopId"))
            .put("items", JSONArray(entries.map { (i, m) -> JSONObject().put("mediaId", m.getString("id")).put("durationSec", i.optInt("durationSec")).put("media", mediaJson(m)).put("showSec", showSec(i, m)) }))
            .put("cycleSec", entries.sumOf { (i, m) -> showSec(i, m) })
            .put("default", def?.let { JSONObject().put("kind", "playlist").put("playlistId", it.getString("id")).put("name", it.getString("name")).put("sample", it.optBoolean("sample")).put("items", it.getJSONArray("items").length()) }
                ?: JSONObject().put("kind", "none"))
            .put("needsChoice", loop == null && def != null && def.getJSONArray("items").length() > 0)
            .put("playing", JSONObject().put("source", plan.getString("source")).put("name", plan.optString("name")).put("until", plan.opt("until")))
    }

    private fun showSec(item: JSONObject, m: JSONObject): Int = item.optInt("durationSec").takeIf { it > 0 }
        ?: if (m.getString("kind") == "video" && m.optLong("durationMs") > 0) (m.optLong("durationMs") / 1000).toInt() else m.optInt("minSec").takeIf { it > 0 } ?: 10

    // ---- what a screen plays -------------------------------------------------------------------

    private fun liveEventOf(d: JSONObject, at: Instant = now()): JSONObject? = events.values.firstOrNull { e ->
        e.getJSONArray("screens").objects().any { it.getString("deviceId") == d.getString("id") } &&
            !at.isBefore(Instant.parse(e.getString("startsAt"))) && at.isBefore(Instant.parse(e.getString("endsAt")))
    }

    private fun playItem(m: JSONObject, durationSec: Int = 0): JSONObject = JSONObject().put("key", m.getString("id")).put("kind", m.getString("kind"))
        .put("title", m.optString("title")).put("url", mediaUrl(m)).put("sha256", m.opt("sha256")).put("sizeBytes", m.optLong("sizeBytes"))
        .put("durationSec", if (durationSec > 0) durationSec else showSec(JSONObject(), m)).put("minSec", m.optInt("minSec"))
        .put("language", m.opt("language")).put("text", m.opt("text")).put("bgColor", m.opt("bgColor")).put("textColor", m.opt("textColor"))
        .put("by", m.opt("uploadedBy")).put("sharedAt", m.opt("createdAt")).put("expiresAt", m.opt("expiresAt"))

    private fun gameItem(g: JSONObject, durationSec: Int): JSONObject {
        val r = g.getJSONObject("results")
        return JSONObject().put("key", "g" + g.getString("id")).put("kind", "game").put("title", r.getString("question"))
            .put("durationSec", if (durationSec > 0) durationSec else g.optInt("playSec", 30))
            .put("game", JSONObject().put("code", r.getString("code")).put("joinPath", "/play/${r.getString("code")}").put("kind", r.getString("kind"))
                .put("question", r.getString("question")).put("options", r.getJSONArray("options")).put("handsUp", r.optBoolean("handsUp")))
    }

    private fun itemsOf(list: JSONArray?): List<JSONObject> = list?.objects().orEmpty().mapNotNull { i ->
        i.optString("mediaId").ifEmpty { null }?.let { media[it] }?.takeIf { it.getString("status") == "approved" }?.let { playItem(it, i.optInt("durationSec")) }
            ?: i.optString("gameId").ifEmpty { null }?.let { games[it] }?.let { gameItem(it, i.optInt("durationSec")) }
    }

    private fun plan(source: String, name: String?, items: List<JSONObject>, until: String? = null) = JSONObject()
        .put("source", source).put("name", name).put("items", JSONArray(items)).put("until", until)
        .put("version", sha256((source + name + items.joinToString { it.toString() }).toByteArray()).take(12))

    /** An override first, then a live event, the schedule, the screen's own loop, its default. */
    private fun planFor(d: JSONObject, at: Instant = now()): JSONObject {
        d.optJSONObject("publish")?.let { p ->
            val until = p.optString("expiresAt").ifEmpty { null }
            if (until != null && !at.isBefore(Instant.parse(until))) d.remove("publish")
            else {
                val items = when {
                    p.has("mediaId") -> listOfNotNull(media[p.getString("mediaId")]?.let { playItem(it) })
                    p.has("playlistId") -> itemsOf(playlists[p.getString("playlistId")]?.getJSONArray("items"))
                    else -> listOf(JSONObject().put("key", "u" + sha256(p.getString("mediaUrl").toByteArray()).take(8)).put("kind", if (Regex("\\.(mp4|webm|mov)$").containsMatchIn(p.getString("mediaUrl"))) "video" else "image")
                        .put("title", p.optString("title")).put("url", p.getString("mediaUrl")).put("durationSec", 10))
                }
                return plan("override", p.optString("title"), items, until)
            }
        }
        liveEventOf(d, at)?.let { e -> return plan("event", e.getString("name"), itemsOf(playlists[e.optString("playlistId")]?.getJSONArray("items")), e.getString("endsAt")) }
        activeSchedule(d, at)?.let { (s, end) -> return plan("schedule", s.getString("name"), itemsOf(playlists[s.getString("playlistId")]?.getJSONArray("items")), iso(end)) }
        d.optJSONArray("loop")?.let { return plan("loop", d.optString("name"), itemsOf(it)) }
        defaultPlaylist(d)?.let { return plan("default", it.getString("name"), itemsOf(it.getJSONArray("items"))) }
        return plan("none", null, emptyList())
    }

    private fun accountZone(accountId: String) = zone(accounts[accountId]?.optString("timezone"))

    /** Every time [s] runs that overlaps [from, to), as (start, end). */
    private fun occurrences(s: JSONObject, from: Instant, to: Instant): List<Pair<Instant, Instant>> {
        if (s.has("startsAt")) {
            val a = Instant.parse(s.getString("startsAt")); val b = Instant.parse(s.getString("endsAt"))
            return if (a.isBefore(to) && b.isAfter(from)) listOf(a to b) else emptyList()
        }
        val z = accountZone(s.getString("accountId"))
        val days = s.getJSONArray("days").let { a -> (0 until a.length()).map { a.getInt(it) } }
        val start = LocalTime.parse(s.getString("start")); val end = LocalTime.parse(s.getString("end").replace("24:00", "00:00"))
        val first = s.optString("startDate").ifEmpty { null }?.let(LocalDate::parse)
        val last = s.optString("endDate").ifEmpty { null }?.let(LocalDate::parse)
        val out = ArrayList<Pair<Instant, Instant>>()
        var day = from.atZone(z).toLocalDate().minusDays(1)
        while (day.atStartOfDay(z).toInstant().isBefore(to)) {
            val inRange = (first == null || !day.isBefore(first)) && (last == null || !day.isAfter(last))
            if (inRange && (days.isEmpty() || day.dayOfWeek.value in days)) {
                val a = day.atTime(start).atZone(z).toInstant()
                val b = (if (!end.isAfter(start)) day.plusDays(1) else day).atTime(end).atZone(z).toInstant()
                if (a.isBefore(to) && b.isAfter(from)) out += a to b
            }
            day = day.plusDays(1)
        }
        return out
    }

    private fun schedulesOf(d: JSONObject) = schedules.values.filter { s ->
        s.optString("deviceId") == d.getString("id") || (s.optString("groupId").isNotEmpty() && groups[s.getString("groupId")]?.getJSONArray("deviceIds")?.values()?.contains(d.getString("id")) == true)
    }

    private fun activeSchedule(d: JSONObject, at: Instant): Pair<JSONObject, Instant>? = schedulesOf(d)
        .mapNotNull { s -> occurrences(s, at, at.plusMillis(1)).firstOrNull()?.let { s to it.second } }
        .maxByOrNull { it.first.optInt("priority") }

    private fun nextJson(d: JSONObject): JSONObject {
        val plan = planFor(d)
        val account = accounts.getValue(d.getString("accountId"))
        return JSONObject(plan.toString()).put("deviceName", d.getString("name")).put("commands", d.getJSONArray("commands"))
            .put("pollAfterSec", 5).put("features", JSONObject().put("countAudience", d.optBoolean("countAudience")).put("guestCast", d.optBoolean("guestCast")))
            .put("offlineVersion", offlineJson(d).getString("version")).put("localKeyVersion", account.getInt("keyVersion"))
            .put("downloads", account.getJSONObject("downloads"))
            .put("peers", JSONArray(devices.ofAccount(d.getString("accountId")).filter { it !== d && online(it) }.mapNotNull { it.optJSONObject("local") }
                .filter { it.optString("lanIp").isNotEmpty() }.map { JSONObject().put("lanIp", it.getString("lanIp")).put("port", it.optInt("port")) }))
    }

    /** The next days as time segments, each with the plan that plays in it. */
    private fun offlineJson(d: JSONObject): JSONObject {
        val days = accounts[d.getString("accountId")]?.getJSONObject("downloads")?.optInt("days", 7) ?: 7
        val from = now().truncatedTo(ChronoUnit.MINUTES)
        val until = from.plus(days.toLong(), ChronoUnit.DAYS)
        val cuts = sortedSetOf(from, until)
        schedulesOf(d).forEach { s -> occurrences(s, from, until).forEach { (a, b) -> cuts += maxOf(a, from); cuts += minOf(b, until) } }
        events.values.filter { e -> e.getJSONArray("screens").objects().any { it.getString("deviceId") == d.getString("id") } }
            .forEach { e -> listOf("startsAt", "endsAt").map { Instant.parse(e.getString(it)) }.filter { it.isAfter(from) && it.isBefore(until) }.forEach(cuts::add) }
        val publish = d.optJSONObject("publish")
        d.remove("publish")
        val segments = cuts.zipWithNext().map { (a, b) -> JSONObject().put("start", iso(a)).put("end", iso(b)).put("plan", planFor(d, a)) }
        publish?.let { d.put("publish", it) }
        val body = JSONObject().put("from", iso(from)).put("until", iso(until)).put("segments", JSONArray(segments))
        publish?.let { body.put("override", JSONObject().put("plan", planFor(d)).put("expiresAt", it.opt("expiresAt"))) }
        return body.put("version", sha256(JSONArray(segments.map { it.getJSONObject("plan").getString("version") }).toString().toByteArray()).take(12))
    }

    init {
        on("GET", "/api/devices/{id}/next", Auth.DEVICE) {
            device!!.put("seenMs", System.currentTimeMillis()).put("lastSeenAt", iso(now()))
                .put("appVersion", ex.requestHeaders.getFirst("X-App-Version"))
            val body = nextJson(device!!).put("serverTime", iso(now())).put("policy", this@BackendStandIn.policy)
            val tag = "\"" + sha256(JSONObject(body.toString()).also { it.remove("serverTime") }.toString().toByteArray()).take(16) + "\""
            if (ex.requestHeaders.getFirst("If-None-Match") == tag) Reply(304, null, mapOf("ETag" to tag)) else Reply(200, body, mapOf("ETag" to tag))
        }
        on("POST", "/api/devices/{id}/report", Auth.DEVICE) {
            val d = device!!
            json.optJSONArray("plays")?.objects()?.forEach { p ->
                plays += JSONObject(p.toString()).put("deviceId", d.getString("id")).put("accountId", d.getString("accountId"))
                media[p.optString("mediaId")]?.let { m ->
                    val on = m.optJSONArray("playedOn") ?: JSONArray().also { m.put("playedOn", it) }
                    val row = on.objects().firstOrNull { it.getString("deviceId") == d.getString("id") } ?: JSONObject().put("deviceId", d.getString("id")).also { on.put(it) }
                    row.put("lastAt", p.optString("startedAt"))
                }
            }
            val acks = json.optJSONArray("acks")?.values().orEmpty()
            d.put("commands", JSONArray(d.getJSONArray("commands").objects().filter { it.getString("id") !in acks }))
            d.put("lastError", json.opt("error"))
            for (k in listOf("capabilities", "health", "sync", "local")) json.optJSONObject(k)?.let { d.put(k, it) }
            json.optJSONArray("localEvents")?.objects()?.forEach { e ->
                audit += JSONObject().put("accountId", d.getString("accountId")).put("at", e.optString("at")).put("actor", e.optString("by"))
                    .put("action", "local." + e.optString("action")).put("target", "${e.optString("title")} on ${d.getString("name")}").put("ip", "")
            }
            JSONObject()
        }
        on("GET", "/api/devices/{id}/local-key", Auth.DEVICE) { localKeyJson(accounts.getValue(device!!.getString("accountId"))) }
        on("GET", "/api/devices/{id}/offline", Auth.DEVICE) { offlineJson(device!!) }
        on("POST", "/api/devices/{id}/voice", Auth.DEVICE) {
            val text = str("text").orEmpty().lowercase()
            val pl = playlists.ofAccount(device!!.getString("accountId")).firstOrNull { text.contains(it.getString("name").lowercase()) }
            when {
                pl != null -> JSONObject().put("type", "playlist").put("playlistId", pl.getString("id")).put("name", pl.getString("name"))
                text.contains("stop") -> JSONObject().put("type", "stop")
                else -> JSONObject().put("type", "unknown")
            }
        }
        on("POST", "/api/devices/{id}/support", Auth.DEVICE) {
            val d = device!!
            val t = ticket(d.getString("accountId"), str("category") ?: "screen", "From ${d.getString("name")}", str("message").orEmpty(), d.getString("name"))
            t.put("diagnostics", json.optJSONObject("diagnostics")).put("screenshot", json.opt("screenshot"))
            JSONObject().put("id", t.getString("id"))
        }
    }

    // ---- media ---------------------------------------------------------------------------------

    private fun mediaUrl(m: JSONObject) = if (files.containsKey(m.getString("id"))) "$url/files/${m.getString("id")}" else null

    private fun mediaJson(m: JSONObject): JSONObject {
        val o = m.public("mime", "adhoc")
        o.put("url", mediaUrl(m))
        if (m.getString("kind") == "image") o.put("thumbUrl", mediaUrl(m)).put("previewUrl", mediaUrl(m))
        o.put("expired", m.optString("expiresAt").isNotEmpty() && Instant.parse(m.getString("expiresAt")).isBefore(now()))
        o.put("screens", JSONArray(devices.ofAccount(m.getString("accountId")).filter { d -> planFor(d).getJSONArray("items").objects().any { it.optString("key") == m.getString("id") } }
            .map { d -> JSONObject().put("deviceId", d.getString("id")).put("name", d.getString("name")).put("copy", if (m.optJSONArray("renditions")?.length() ?: 0 > 0) m.getJSONArray("renditions").getJSONObject(0).getString("name") else "original").put("sizeBytes", m.optLong("sizeBytes")) }))
        return o
    }

    private fun inScope(item: JSONObject, scope: String?) = when (scope) {
        null, "all" -> true
        "everyday" -> item.optString("eventId").isEmpty()
        else -> item.optString("eventId") == scope
    }

    private fun Call.newMedia(kind: String, title: String, eventId: String?, adhoc: Boolean) = JSONObject()
        .put("id", id("m")).put("accountId", me.getString("accountId")).put("kind", kind).put("title", title)
        .put("status", "approved").put("source", "upload").put("eventId", eventId).put("adhoc", adhoc)
        .put("uploadedBy", me.getString("email")).put("uploadedByUserId", me.getString("id")).put("createdAt", iso(now()))
        .also { media[it.getString("id")] = it }

    /** The parts of a multipart/form-data body: name to (filename, content type, bytes). */
    private fun multipart(call: Call): Map<String, Triple<String?, String?, ByteArray>> {
        val boundary = call.ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.ifEmpty { null } ?: throw Fail(400, "expected a multipart body")
        val body = call.raw
        val delim = "--$boundary".toByteArray()
        val parts = HashMap<String, Triple<String?, String?, ByteArray>>()
        var at = indexOf(body, delim, 0)
        while (at >= 0) {
            val start = at + delim.size
            if (start + 2 <= body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            val next = indexOf(body, "\r\n".toByteArray() + delim, headEnd)
            if (headEnd < 0 || next < 0) throw Fail(400, "malformed multipart body")
            val head = String(body, start, headEnd - start, Charsets.UTF_8)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val type = Regex("Content-Type: *([^\\r\\n]+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
            parts[name] = Triple(fileName, type, body.copyOfRange(headEnd + 4, next))
            at = next + 2
        }
        return parts
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        if (from < 0) return -1
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun keepFile(m: JSONObject, bytes: ByteArray, mime: String) {
        files[m.getString("id")] = bytes
        m.put("sizeBytes", bytes.size.toLong()).put("sha256", sha256(bytes)).put("mime", mime)
        if (m.getString("kind") == "image") runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()?.let { m.put("width", it.width).put("height", it.height) }
    }

    private fun contrast(bg: String?) = if (bg == null) "#FFFFFF" else runCatching {
        val c = bg.removePrefix("#").takeLast(6).toInt(16)
        if ((c shr 16 and 255) * 299 + (c shr 8 and 255) * 587 + (c and 255) * 114 > 150_000) "#101828" else "#FFFFFF"
    }.getOrDefault("#FFFFFF")

    init {
        on("GET", "/api/media") {
            val mine = media.ofAccount(me.getString("accountId")).filter { !it.optBoolean("adhoc") }
            var list = when {
                query["sha256"] != null -> mine.filter { it.optString("sha256") == query["sha256"]!!.lowercase() }
                else -> mine.filter { m ->
                    (query["status"] == null || query["status"] == "all" || m.getString("status") == query["status"]) &&
                        (query["source"] == null || m.getString("source") == query["source"]) &&
                        (query["eventId"] == null || m.optString("eventId") == query["eventId"]) && inScope(m, query["scope"])
                }
            }
            if (query["sort"] == "new") list = list.sortedByDescending { it.getString("createdAt") + it.getString("id").drop(1).padStart(8, '0') }
            query["before"]?.let { b -> list = list.filter { it.getString("createdAt") < b } }
            query["limit"]?.toIntOrNull()?.let { list = list.take(it) }
            JSONArray(list.map(::mediaJson))
        }
        on("POST", "/api/media", Auth.EDIT) {
            val parts = multipart(this)
            val (fileName, type, bytes) = parts["file"] ?: throw Fail(400, "no file")
            val mime = type ?: "application/octet-stream"
            val kind = when { mime.startsWith("image/") -> "image"; mime.startsWith("video/") -> "video"; else -> throw Fail(415, "Only photos and videos can be uploaded.") }
            if (bytes.size > 500L * 1024 * 1024) throw Fail(413, "That file is too big.")
            val title = parts["title"]?.third?.toString(Charsets.UTF_8)?.ifBlank { null } ?: fileName?.substringBeforeLast('.') ?: "Untitled"
            val m = newMedia(kind, title, parts["eventId"]?.third?.toString(Charsets.UTF_8)?.ifBlank { null }, query["adhoc"] == "1")
            keepFile(m, bytes, mime)
            log("media.upload", title); mediaJson(m)
        }
        on("POST", "/api/media/announcement", Auth.EDIT) {
            val text = str("text")?.trim()?.ifEmpty { null } ?: throw Fail(400, "Write the notice first.")
            val m = newMedia("announcement", text.lineSequence().first().take(60), str("eventId"), json.optBoolean("adhoc"))
            m.put("text", text).put("bgColor", str("bgColor") ?: "#17533F").put("textColor", contrast(str("bgColor") ?: "#17533F")).put("language", str("language")).put("minSec", 8)
            log("media.announcement", m.getString("title")); mediaJson(m)
        }
        on("GET", "/api/media/{id}") { mediaJson(media.mine(this, params[0], "media")) }
        on("PATCH", "/api/media/{id}", Auth.EDIT) {
            val m = media.mine(this, params[0], "media")
            str("title")?.let { m.put("title", it.trim().ifEmpty { throw Fail(400, "Give it a name.") }) }
            if (json.has("minSec") || json.has("maxSec")) {
                val min = json.optInt("minSec"); val max = json.optInt("maxSec")
                if (min < 0 || (max in 1 until min)) throw Fail(400, "The shortest time can't be longer than the longest.")
                m.put("minSec", min).put("maxSec", max)
            }
            log("media.update", m.getString("title")); mediaJson(m)
        }
        on("DELETE", "/api/media/{id}", Auth.EDIT) {
            val m = media.mine(this, params[0], "media")
            media.remove(m.getString("id")); files.remove(m.getString("id"))
            playlists.values.forEach { p -> p.put("items", JSONArray(p.getJSONArray("items").objects().filter { it.optString("mediaId") != m.getString("id") })) }
            devices.values.forEach { d -> d.optJSONArray("loop")?.let { l -> d.put("loop", JSONArray(l.objects().filter { it.optString("mediaId") != m.getString("id") })) } }
            log("media.delete", m.getString("title")); null
        }
        on("POST", "/api/media/{id}/status", Auth.EDIT) {
            val m = media.mine(this, params[0], "media")
            m.put("status", str("status")?.takeIf { it in setOf("approved", "rejected", "pending") } ?: throw Fail(400, "Unknown status."))
            log("media.${m.getString("status")}", m.getString("title")); mediaJson(m)
        }
        on("POST", "/api/media/{id}/everyday", Auth.EDIT) {
            val m = media.mine(this, params[0], "media")
            val copy = JSONObject(m.toString()).put("id", id("m")).put("source", "upload").put("createdAt", iso(now())).apply { remove("eventId"); remove("expiresAt") }
            media[copy.getString("id")] = copy
            files[m.getString("id")]?.let { files[copy.getString("id")] = it }
            log("content.made_everyday", m.getString("title")); mediaJson(copy)
        }
        on("POST", "/api/media/{id}/renew", Auth.EDIT) {
            val m = media.mine(this, params[0], "media")
            m.put("expiresAt", iso(now().plus(30, ChronoUnit.DAYS))); mediaJson(m)
        }
        on("POST", "/api/media/{id}/optimise", Auth.EDIT) {
            val m = media.mine(this, params[0], "media")
            val bytes = files[m.getString("id")]
            // A photo gets a smaller JPEG copy; there is no video encoder here.
            val img = if (m.getString("kind") == "image" && bytes != null) runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() else null
            if (img == null) m.put("processing", "failed").put("processingError", "Can't make a smaller copy of this file.")
            else {
                val scale = minOf(1.0, 1920.0 / maxOf(img.width, img.height))
                val w = maxOf(1, (img.width * scale).toInt()); val h = maxOf(1, (img.height * scale).toInt())
                val small = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).also { it.createGraphics().drawImage(img, 0, 0, w, h, null) }
                val out = ByteArrayOutputStream().also { ImageIO.write(small, "jpg", it) }.size().toLong()
                m.put("processing", "ready").put("renditions", JSONArray().put(JSONObject().put("name", "jpeg-${maxOf(w, h)}").put("codec", "jpeg").put("width", w).put("height", h).put("sizeBytes", out)))
            }
            mediaJson(m)
        }
        // A guest's upload through an event's guest link (the link the app shares).
        on("POST", "/g/{token}", Auth.NONE) {
            val e = events.values.firstOrNull { e -> e.getJSONArray("guestLinks").objects().any { it.getString("token") == params[0] } } ?: throw Fail(404, "This link no longer works.")
            val (fileName, type, bytes) = multipart(this)["file"] ?: throw Fail(400, "no file")
            val kind = if (type?.startsWith("video/") == true) "video" else "image"
            val m = JSONObject().put("id", id("m")).put("accountId", e.getString("accountId")).put("kind", kind).put("title", fileName?.substringBeforeLast('.') ?: "Guest photo")
                .put("status", if (e.optBoolean("moderateUploads")) "pending" else "approved").put("source", "guest").put("eventId", e.getString("id"))
                .put("uploadedBy", "guest").put("createdAt", iso(now())).put("expiresAt", iso(now().plus(7, ChronoUnit.DAYS)))
            media[m.getString("id")] = m
            keepFile(m, bytes, type ?: "image/jpeg"); JSONObject().put("id", m.getString("id"))
        }
    }

    // ---- playlists, groups, schedules ------------------------------------------------------------

    private fun playlistJson(p: JSONObject) = p.public().put("durationSec", p.getJSONArray("items").objects().sumOf { i ->
        i.optInt("durationSec").takeIf { it > 0 } ?: media[i.optString("mediaId")]?.let { showSec(i, it) } ?: games[i.optString("gameId")]?.optInt("playSec", 30) ?: 0
    })

    private fun Call.items(): JSONArray = JSONArray((json.optJSONArray("items") ?: JSONArray()).objects().map { i ->
        i.optString("mediaId").ifEmpty { null }?.let { media.mine(this, it, "media") }
        i.optString("gameId").ifEmpty { null }?.let { games.mine(this, it, "game") }
        JSONObject(i.toString())
    })

    private fun Call.newPlaylist(name: String, items: JSONArray, eventId: String?) = JSONObject().put("id", id("p"))
        .put("accountId", me.getString("accountId")).put("name", name).put("items", items).put("eventId", eventId)
        .also { playlists[it.getString("id")] = it }

    private fun Call.schedule(id: String) = schedules.mine(this, id, "schedule")

    private fun scheduleJson(s: JSONObject): JSONObject {
        val at = now()
        val next = occurrences(s, at, at.plus(8, ChronoUnit.DAYS)).firstOrNull()
        return s.public().put("activeNow", next != null && !next.first.isAfter(at))
    }

    init {
        on("GET", "/api/playlists") { JSONArray(playlists.ofAccount(me.getString("accountId")).filter { inScope(it, query["scope"]) }.map(::playlistJson)) }
        on("GET", "/api/playlists/{id}") { playlistJson(playlists.mine(this, params[0], "playlist")) }
        on("POST", "/api/playlists", Auth.EDIT) {
            val p = newPlaylist(str("name")?.trim()?.ifEmpty { null } ?: throw Fail(400, "Give the playlist a name."), items(), str("eventId"))
            log("playlist.create", p.getString("name")); playlistJson(p)
        }
        on("PUT", "/api/playlists/{id}", Auth.EDIT) {
            val p = playlists.mine(this, params[0], "playlist")
            str("name")?.let { p.put("name", it.trim()) }
            if (json.has("items")) p.put("items", items())
            log("playlist.update", p.getString("name")); playlistJson(p)
        }
        on("POST", "/api/playlists/{id}/everyday", Auth.EDIT) {
            val p = playlists.mine(this, params[0], "playlist")
            val copy = newPlaylist(p.getString("name"), JSONArray(p.getJSONArray("items").toString()), null)
            log("playlist.everyday", p.getString("name")); playlistJson(copy)
        }
        on("DELETE", "/api/playlists/{id}", Auth.EDIT) {
            val p = playlists.mine(this, params[0], "playlist")
            playlists.remove(p.getString("id"))
            schedules.values.removeIf { it.getString("playlistId") == p.getString("id") }
            (devices.values + accounts.values).forEach { if (it.optString("fallbackPlaylistId") == p.getString("id")) it.remove("fallbackPlaylistId") }
            log("playlist.delete", p.getString("name")); null
        }

        on("GET", "/api/groups") { JSONArray(groups.ofAccount(me.getString("accountId")).map { it.public() }) }
        on("POST", "/api/groups", Auth.EDIT) {
            val ids = json.optJSONArray("deviceIds")?.values().orEmpty().map { screen(it.toString()).getString("id") }
            val g = JSONObject().put("id", id("g")).put("accountId", me.getString("accountId"))
                .put("name", str("name")?.trim()?.ifEmpty { null } ?: throw Fail(400, "Give the group a name.")).put("deviceIds", JSONArray(ids))
            groups[g.getString("id")] = g
            log("group.create", g.getString("name")); g.public()
        }
        on("POST", "/api/groups/{id}/publish", Auth.EDIT) {
            val g = groups.mine(this, params[0], "group")
            val p = str("playlistId")?.let { playlists.mine(this, it, "playlist") }?.let { JSONObject().put("playlistId", it.getString("id")).put("title", it.getString("name")) }
                ?: str("mediaId")?.let { media.mine(this, it, "media") }?.let { JSONObject().put("mediaId", it.getString("id")).put("title", it.getString("title")) }
                ?: throw Fail(400, "Say what to publish.")
            g.getJSONArray("deviceIds").values().mapNotNull { devices[it.toString()] }.forEach { publish(it, JSONObject(p.toString()), json.optInt("durationMinutes")) }
            log("group.publish", "${p.getString("title")} → ${g.getString("name")}"); JSONObject()
        }
        on("POST", "/api/groups/{id}/sync", Auth.EDIT) {
            val g = groups.mine(this, params[0], "group")
            val ds = g.getJSONArray("deviceIds").values().mapNotNull { devices[it.toString()] }
            ds.forEach { command(it, "sync") }
            JSONObject().put("screens", ds.size)
        }
        on("DELETE", "/api/groups/{id}", Auth.EDIT) {
            val g = groups.mine(this, params[0], "group")
            groups.remove(g.getString("id")); schedules.values.removeIf { it.optString("groupId") == g.getString("id") }
            log("group.delete", g.getString("name")); null
        }

        on("GET", "/api/schedules") { JSONArray(schedules.ofAccount(me.getString("accountId")).filter { query["eventId"] == null || it.optString("eventId") == query["eventId"] }.map(::scheduleJson)) }
        on("POST", "/api/schedules", Auth.EDIT) {
            val pl = playlists.mine(this, str("playlistId") ?: throw Fail(400, "Pick a playlist."), "playlist")
            str("deviceId")?.let { screen(it) }; str("groupId")?.let { groups.mine(this, it, "group") }
            if (str("deviceId") == null && str("groupId") == null) throw Fail(400, "Pick a screen or a group.")
            val s = JSONObject(json.toString()).put("id", id("s")).put("accountId", me.getString("accountId")).put("name", str("name")?.ifBlank { null } ?: pl.getString("name"))
            if (json.has("startsAt")) {
                if (!Instant.parse(s.getString("endsAt")).isAfter(Instant.parse(s.getString("startsAt")))) throw Fail(400, "The end must come after the start.")
            } else {
                runCatching { LocalTime.parse(s.getString("start")); LocalTime.parse(s.getString("end").replace("24:00", "00:00")) }.getOrElse { throw Fail(400, "Times look like 18:00.") }
                if (!s.has("days")) s.put("days", JSONArray())
            }
            schedules[s.getString("id")] = s
            log("schedule.create", s.getString("name")); scheduleJson(s)
        }
        on("DELETE", "/api/schedules/{id}", Auth.EDIT) { val s = schedule(params[0]); schedules.remove(s.getString("id")); log("schedule.delete", s.getString("name")); null }
        on("GET", "/api/schedule/timeline") {
            val d = screen(query["deviceId"] ?: throw Fail(400, "deviceId is needed"))
            val z = accountZone(d.getString("accountId"))
            val date = query["date"]?.let(LocalDate::parse) ?: LocalDate.now(z)
            val from = date.atStartOfDay(z).toInstant(); val to = date.plusDays(1).atStartOfDay(z).toInstant()
            val segs = schedulesOf(d).flatMap { s -> occurrences(s, from, to).map { (a, b) -> Triple(s, maxOf(a, from), minOf(b, to)) } }
                .map { (s, a, b) -> JSONObject().put("start", iso(a)).put("end", iso(b)).put("source", "schedule").put("sourceId", s.getString("id")).put("name", s.getString("name")).put("eventId", s.opt("eventId")) } +
                events.values.filter { e -> e.getJSONArray("screens").objects().any { it.getString("deviceId") == d.getString("id") } }
                    .mapNotNull { e -> val a = Instant.parse(e.getString("startsAt")); val b = Instant.parse(e.getString("endsAt")); if (a.isBefore(to) && b.isAfter(from)) Triple(e, maxOf(a, from), minOf(b, to)) else null }
                    .map { (e, a, b) -> JSONObject().put("start", iso(a)).put("end", iso(b)).put("source", "event").put("sourceId", e.getString("id")).put("name", e.getString("name")).put("eventId", e.getString("id")) }
            JSONObject().put("deviceId", d.getString("id")).put("date", date.toString()).put("timezone", z.id).put("segments", JSONArray(segs.sortedBy { it.getString("start") }))
        }
    }

    // ---- events ---------------------------------------------------------------------------------

    private fun eventJson(e: JSONObject): JSONObject {
        val at = now()
        val ends = Instant.parse(e.getString("endsAt"))
        val retention = accounts[e.getString("accountId")]?.optInt("eventRetentionDays", 30) ?: 30
        val mediaOf = media.values.filter { it.optString("eventId") == e.getString("id") && it.getString("source") == "guest" }
        return e.public().put("screens", JSONArray(e.getJSONArray("screens").objects().map { s ->
            val d = devices[s.getString("deviceId")]
            JSONObject(s.toString()).put("name", d?.getString("name").orEmpty()).put("status", if (d != null && online(d)) "online" else "offline")
        })).put("pendingUploads", mediaOf.count { it.getString("status") == "pending" })
            .put("expiredUploads", mediaOf.count { it.optString("expiresAt").isNotEmpty() && Instant.parse(it.getString("expiresAt")).isBefore(at) })
            .put("liveNow", !at.isBefore(Instant.parse(e.getString("startsAt"))) && at.isBefore(ends)).put("archived", !at.isBefore(ends))
            .put("deletesAt", iso(ends.plus(retention.toLong(), ChronoUnit.DAYS)))
    }

    private fun Call.event(id: String) = events.mine(this, id, "event")

    init {
        on("GET", "/api/events") { JSONArray(events.ofAccount(me.getString("accountId")).sortedBy { it.getString("startsAt") }.map(::eventJson)) }
        on("POST", "/api/events", Auth.EDIT) {
            val starts = runCatching { Instant.parse(str("startsAt")) }.getOrElse { throw Fail(400, "Check the start time.") }
            val ends = runCatching { Instant.parse(str("endsAt")) }.getOrElse { throw Fail(400, "Check the end time.") }
            if (!ends.isAfter(starts)) throw Fail(400, "The event must end after it starts.")
            val name = str("name")?.trim()?.ifEmpty { null } ?: throw Fail(400, "Give the event a name.")
            val e = JSONObject().put("id", id("e")).put("accountId", me.getString("accountId")).put("name", name).put("kind", str("kind") ?: "other")
                .put("startsAt", iso(starts)).put("endsAt", iso(ends)).put("moderateUploads", json.optBoolean("moderateUploads"))
                .put("screens", JSONArray()).put("guestLinks", JSONArray())
            events[e.getString("id")] = e
            e.put("playlistId", newPlaylist(name, JSONArray(), e.getString("id")).getString("id")).put("uploadUrl", "$url/upload/${e.getString("id")}")
            log("event.create", name); eventJson(e)
        }
        on("DELETE", "/api/events/{id}", Auth.EDIT) {
            val e = event(params[0])
            events.remove(e.getString("id"))
            playlists.values.removeIf { it.optString("eventId") == e.getString("id") }
            schedules.values.removeIf { it.optString("eventId") == e.getString("id") }
            media.values.filter { it.optString("eventId") == e.getString("id") }.forEach { media.remove(it.getString("id")); files.remove(it.getString("id")) }
            log("event.deleted", e.getString("name")); null
        }
        on("POST", "/api/events/{id}/screens", Auth.EDIT) {
            val e = event(params[0]); val d = screen(str("deviceId") ?: throw Fail(400, "deviceId is needed"))
            if (e.getJSONArray("screens").objects().none { it.getString("deviceId") == d.getString("id") })
                e.getJSONArray("screens").put(JSONObject().put("deviceId", d.getString("id")).put("startsAt", e.getString("startsAt")).put("endsAt", e.getString("endsAt")))
            log("event.screen", "${d.getString("name")} → ${e.getString("name")}"); eventJson(e)
        }
        on("DELETE", "/api/events/{id}/screens/{deviceId}", Auth.EDIT) {
            val e = event(params[0])
            e.put("screens", JSONArray(e.getJSONArray("screens").objects().filter { it.getString("deviceId") != params[1] })); eventJson(e)
        }
        on("POST", "/api/events/{id}/guest-links", Auth.EDIT) {
            val e = event(params[0])
            val token = hex(8)
            val link = JSONObject().put("token", token).put("url", "$url/g/$token").put("label", str("label").orEmpty()).put("expiresAt", e.getString("endsAt"))
            e.getJSONArray("guestLinks").put(link)
            log("event.guest_link_issued", link.getString("label")); link
        }
        on("DELETE", "/api/events/{id}/guest-links/{token}", Auth.EDIT) {
            val e = event(params[0])
            e.put("guestLinks", JSONArray(e.getJSONArray("guestLinks").objects().filter { it.getString("token") != params[1] }))
            log("event.guest_link_revoked", e.getString("name")); null
        }
        on("PUT", "/api/events/{id}/playlist", Auth.EDIT) {
            val e = event(params[0])
            playlists[e.optString("playlistId")]?.put("items", items()); JSONObject()
        }

        on("GET", "/api/analytics") {
            val days = query["days"]?.toIntOrNull() ?: 7
            val since = now().minus(days.toLong(), ChronoUnit.DAYS).toString()
            val mine = plays.filter { it.getString("accountId") == me.getString("accountId") && it.optString("startedAt") >= since }
            val byMedia = mine.groupBy { it.optString("mediaId") }.map { (id, ps) ->
                val seen = ps.mapNotNull { it.optJSONObject("audience") }
                JSONObject().put("mediaId", id).put("plays", ps.size).put("totalSec", ps.sumOf { it.optLong("durationMs") } / 1000)
                    .put("screens", ps.map { it.getString("deviceId") }.distinct().size).put("countedPlays", seen.size)
                    .put("viewers", seen.sumOf { it.optInt("peak") }).put("avgViewers", if (seen.isEmpty()) 0.0 else seen.sumOf { it.optDouble("avg", 0.0) } / seen.size)
            }.sortedByDescending { it.getInt("plays") }
            val own = devices.ofAccount(me.getString("accountId"))
            JSONObject().put("days", days).put("screens", own.size).put("screensOnline", own.count(::online))
                .put("summary", JSONObject().put("totalPlays", mine.size).put("totalSec", mine.sumOf { it.optLong("durationMs") } / 1000)
                    .put("byMedia", JSONArray(byMedia)).put("totalViewers", byMedia.sumOf { it.getInt("viewers") })
                    .put("byDay", JSONArray(mine.groupBy { it.optString("startedAt").take(10) }.toSortedMap().map { (d, ps) -> JSONObject().put("date", d).put("plays", ps.size) })))
                .put("mediaTitles", JSONObject().also { t -> byMedia.forEach { b -> media[b.getString("mediaId")]?.let { t.put(it.getString("id"), it.getString("title")) } } })
        }
        on("GET", "/api/ai/jobs") { JSONArray(aiJobs.ofAccount(me.getString("accountId")).map { it.public() }) }
        on("POST", "/api/ai/jobs", Auth.EDIT) {
            if (account.optInt("aiCredits") <= 0) throw Fail(402, "No AI credits left.", "no_credits")
            account.put("aiCredits", account.optInt("aiCredits") - 1)
            // Recorded as a request; no model runs here.
            val j = JSONObject().put("id", id("j")).put("accountId", me.getString("accountId")).put("status", "queued")
                .put("request", JSONObject().put("prompt", str("prompt").orEmpty()).put("template", str("template")).put("language", str("language")).put("eventId", str("eventId")))
            aiJobs[j.getString("id")] = j
            log("ai.request", str("prompt").orEmpty().take(40)); j.public()
        }
        on("GET", "/api/audit", Auth.MANAGE) { JSONArray(audit.filter { it.optString("accountId") == me.getString("accountId") }.reversed().map { it.public() }) }
    }

    // ---- games ----------------------------------------------------------------------------------

    private fun gameByCode(code: String) = games.values.firstOrNull { it.getJSONObject("results").getString("code") == code } ?: throw Fail(404, "No game with that code.")

    init {
        on("GET", "/api/games") { JSONArray(games.ofAccount(me.getString("accountId")).filter { inScope(it, query["scope"]) }.map { it.public() }) }
        on("POST", "/api/games", Auth.EDIT) {
            val kind = str("kind")?.takeIf { it in setOf("poll", "trivia", "requests", "pose", "mirror") } ?: throw Fail(400, "Unknown game.")
            val question = str("question")?.trim().orEmpty()
            if (question.isEmpty() && kind != "mirror") throw Fail(400, "Write the question.")
            val options = json.optJSONArray("options")?.values().orEmpty().map { it.toString() }
            if (kind in setOf("poll", "trivia") && options.size < 2) throw Fail(400, "Add at least two options.")
            if (kind == "trivia" && json.optInt("correct", -1) !in options.indices) throw Fail(400, "Mark the right answer.")
            var code: String
            do code = (1000 + random.nextInt(9000)).toString() while (games.values.any { it.getJSONObject("results").getString("code") == code })
            val handsUp = json.optBoolean("handsUp")
            val g = JSONObject().put("id", id("gm")).put("accountId", me.getString("accountId")).put("joinUrl", "$url/play/$code").put("eventId", str("eventId"))
                .put("playSec", if (kind == "pose") 18 + options.size * 9 else if (handsUp) 12 + options.size * 7 else 30)
                .put("results", JSONObject().put("code", code).put("kind", kind).put("question", question).put("options", JSONArray(options))
                    .put("counts", JSONArray(options.map { 0 })).put("total", 0).put("open", true).put("correct", if (kind == "trivia") json.getInt("correct") else JSONObject.NULL)
                    .put("requests", JSONArray()).put("handsUp", handsUp).put("hands", 0).put("rounds", JSONArray()))
            games[g.getString("id")] = g
            log("game.create", question.ifEmpty { kind }); g.public()
        }
        for (state in listOf("open", "close")) on("POST", "/api/games/{id}/$state", Auth.EDIT) {
            val g = games.mine(this, params[0], "game")
            g.getJSONObject("results").put("open", state == "open"); g.public()
        }
        on("GET", "/api/poses") { JSONArray(poses.map { (id, name, emoji) -> JSONObject().put("id", id).put("name", name).put("emoji", emoji).put("hint", "Copy the pose on the screen") }) }
        on("GET", "/api/play/{code}", Auth.NONE) { gameByCode(params[0]).getJSONObject("results") }
        // A guest's vote or request from the join page.
        on("POST", "/api/play/{code}", Auth.NONE) {
            val r = gameByCode(params[0]).getJSONObject("results")
            if (!r.getBoolean("open")) throw Fail(409, "This game is closed.")
            if (json.has("option")) {
                val i = json.getInt("option"); val counts = r.getJSONArray("counts")
                if (i !in 0 until counts.length()) throw Fail(400, "No such option.")
                counts.put(i, counts.getInt(i) + 1)
            } else {
                val text = str("text")?.trim()?.ifEmpty { null } ?: throw Fail(400, "Write a request.")
                val row = r.getJSONArray("requests").objects().firstOrNull { it.getString("text").equals(text, ignoreCase = true) }
                if (row != null) row.put("count", row.getInt("count") + 1) else r.getJSONArray("requests").put(JSONObject().put("text", text).put("count", 1))
            }
            r.put("total", r.getInt("total") + 1)
        }
        on("POST", "/api/devices/{id}/games/{code}/hands", Auth.DEVICE) {
            val r = gameByCode(params[1]).getJSONObject("results")
            val counts = json.getJSONArray("counts")
            r.put("counts", counts).put("hands", counts.values().sumOf { (it as Number).toInt() })
        }
        on("POST", "/api/devices/{id}/games/{code}/rounds", Auth.DEVICE) {
            val r = gameByCode(params[1]).getJSONObject("results")
            r.getJSONArray("rounds").put(JSONObject().put("pose", str("pose")).put("matched", json.optInt("matched")).put("people", json.optInt("people"))); r
        }
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
    private fun JSONArray.values(): List<Any> = (0 until length()).map { get(it) }

    companion object {
        private val defaultDownloads = JSONObject().put("days", 7).put("quietHours", false).put("quietFrom", "01:00").put("quietTo", "06:00")
            .put("speedLimitMbps", 0).put("shareBetweenTvs", true).toString()
        private val commandTypes = setOf("identify", "refresh", "restart", "clear_cache", "sync", "clear_local")
        private val businessTypes = listOf("bar" to "Bar or pub", "restaurant" to "Restaurant or café", "venue" to "Event venue", "hotel" to "Hotel", "shop" to "Shop", "other" to "Something else")
        private val languages = listOf(Triple("en", "English", "English"), Triple("hi", "Hindi", "हिन्दी"), Triple("es", "Spanish", "Español"), Triple("ar", "Arabic", "العربية"))
        private val poses = listOf(Triple("hands_up", "Hands up", "🙌"), Triple("one_hand_up", "One hand up", "🙋"), Triple("t_pose", "T-pose", "🧍"),
            Triple("y_pose", "Y-pose", "🙆"), Triple("hands_on_hips", "Hands on hips", "💁"), Triple("flex", "Flex", "💪"), Triple("heart", "Heart hands", "🫶"))

        /** The policy when no update is asked for. */
        fun noUpdate() = JSONObject().put("stamp", "p-none").put("severity", JSONObject.NULL).put("notices", JSONArray())

        /** A policy asking for version [latest] ([latestCode]), "required" or "recommended". */
        fun update(severity: String, latest: String = "0.14.0", latestCode: Int = 41) = JSONObject()
            .put("stamp", "p-$severity-$latestCode").put("severity", severity).put("latest", latest).put("latestCode", latestCode)
            .put("storeUrl", "https://www.vendor.example/get/app")
            .put("notices", JSONArray().put(JSONObject().put("id", "update-$latestCode").put("severity", severity)
                .put("title", if (severity == "required") "Update needed" else "A new version is out")
                .put("message", "Version $latest keeps your screens in step with the service.").put("features", JSONArray())))

        /** Runs on its own: -Dbackend.port, -Dbackend.signupMode, -Dbackend.update=required|recommended. */
        @JvmStatic
        fun main(args: Array<String>) {
            val update = System.getProperty("backend.update")
            val backend = BackendStandIn(
                signupMode = System.getProperty("backend.signupMode", "open"),
                inviteCode = System.getProperty("backend.inviteCode"),
                policy = if (update == null) noUpdate() else update(update),
            )
            println("Backend stand-in at " + backend.start(System.getProperty("backend.port", "8080").toInt()))
            Thread.currentThread().join()
        }
    }
}
