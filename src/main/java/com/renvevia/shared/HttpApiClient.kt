/*
 * Implements ApiClient by turning each call into one HTTP request against baseUrl, with JSON
 * bodies built by json() and path or query values escaped by enc() and query(). Most methods go
 * through obj, arr or unit. These switch to Dispatchers.IO, call execute, and hand the response
 * text to a JsonParsing function; a JSONException becomes ApiException with status -1. execute
 * owns the connection: it sets the method, timeouts, bearer token and headers, writes the body,
 * and turns non-2xx replies and IOExceptions into ApiException. The only mutable state is
 * lastNext, a one-entry ETag cache that next() uses for 304 revalidation.
 */
package com.renvevia.shared

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * [ApiClient] over HTTP + JSON, using `HttpURLConnection` and org.json. Every request runs on
 * [Dispatchers.IO].
 */
class HttpApiClient(private val baseUrl: String) : ApiClient {

    /**
     * json() drops a null inviteCode or timezone; every other key is kept, even when a value is an
     * empty string.
     */
    override suspend fun signUp(accountName: String, email: String, password: String, inviteCode: String?, timezone: String?): AuthResponse =
        obj("POST", "/api/auth/signup", null, json("accountName" to accountName, "email" to email, "password" to password, "inviteCode" to inviteCode, "timezone" to timezone), JsonParsing::auth)

    override suspend fun clientPolicy(): ClientPolicy =
        obj("GET", "/api/client-policy", null, null, JsonParsing::policy)
    override suspend fun serverInfo(): ServerInfo =
        obj("GET", "/healthz", null, null, JsonParsing::serverInfo)

    /**
     * Delegates to authConfig(), so each call makes a full GET of /api/auth/config; nothing here
     * caches the result.
     */
    override suspend fun signupMode(): String = authConfig().signupMode
    override suspend fun authConfig(): AuthConfig =
        obj("GET", "/api/auth/config", null, null, JsonParsing::authConfig)
    /**
     * A 404 yields default UiSettings(). Any other ApiException, including status -1 for network
     * or parse failures, is rethrown unchanged.
     */
    override suspend fun uiSettings(): UiSettings =
        try { obj("GET", "/api/ui-settings", null, null, JsonParsing::uiSettings) }
        catch (e: ApiException) { if (e.statusCode == 404) UiSettings() else throw e }
    override suspend fun joinWaitlist(name: String, email: String, phone: String, purpose: String) {
        // Always adds "source": "phone". The reply must still parse as a JSON object, because obj
        // builds a JSONObject before calling ignore.
        obj("POST", "/api/waitlist", null, json("name" to name, "email" to email, "phone" to phone, "purpose" to purpose, "source" to "phone"), this::ignore)
    }
    override suspend fun changePassword(userToken: String, current: String, newPassword: String) {
        // Calls execute directly, without obj, so the response body is never parsed. Only a
        // non-2xx status or a network failure makes this throw.
        withContext(Dispatchers.IO) {
            execute("POST", "/api/me/password", userToken, json("current" to current, "new" to newPassword).toString())
        }
    }
    override suspend fun setupVenue(userToken: String, name: String, businessType: String, timezone: String): Account =
        obj("POST", "/api/account/setup", userToken, json("name" to name, "businessType" to businessType, "timezone" to timezone), JsonParsing::account)
    /**
     * Returns the raw response text. JsonParsing.languages runs only as a check that the text
     * parses, and also() returns the original string rather than the parsed value.
     */
    override suspend fun languagesJson(): String =
        withContext(Dispatchers.IO) {
            execute("GET", "/api/languages", null, null).also {
                try { JsonParsing.languages(it) }
                catch (e: JSONException) { throw ApiException(-1, "malformed response from server: " + e.message, e) }
            }
        }
    override suspend fun login(email: String, password: String): AuthResponse =
        obj("POST", "/api/auth/login", null, json("email" to email, "password" to password), JsonParsing::auth)
    /**
     * The response body is read and discarded by unit; success means only a 2xx status.
     */
    override suspend fun logout(userToken: String) { unit("POST", "/api/auth/logout", userToken) }
    override suspend fun me(userToken: String): Me =
        obj("GET", "/api/me", userToken, null, JsonParsing::me)
    /**
     * Returns the "message" field. optString yields an empty string when the field is absent, so a
     * reply without it does not throw.
     */
    override suspend fun forgotPassword(email: String): String =
        obj("POST", "/api/auth/forgot", null, json("email" to email), { p -> p.optString("message") })
    /**
     * The userId is URL-encoded into a path segment, as are all ids interpolated into paths in
     * this class.
     */
    override suspend fun setTeammatePassword(userToken: String, userId: String, password: String) { obj("POST", "/api/team/${enc(userId)}/password", userToken, json("password" to password), this::ignore) }
    /**
     * json() drops null values, so a null timezone, fallbackPlaylistId or eventRetentionDays leaves
     * that key out of the body entirely rather than sending JSON null.
     */
    override suspend fun updateAccount(userToken: String, timezone: String?, fallbackPlaylistId: String?, eventRetentionDays: Int?, downloads: DownloadSettings?): Account {
        val body = json("timezone" to timezone, "fallbackPlaylistId" to fallbackPlaylistId, "eventRetentionDays" to eventRetentionDays)
        // The downloads section is added only when the argument is non-null, serialised by
        // JsonParsing.downloadsJson.
        if (downloads != null) body.put("downloads", JsonParsing.downloadsJson(downloads))
        return obj("PATCH", "/api/account", userToken, body, JsonParsing::account)
    }

    /**
     * arr expects the response to be a JSON array of objects; each element is mapped through
     * JsonParsing.member in array order.
     */
    override suspend fun team(userToken: String): List<TeamMember> =
        arr("GET", "/api/team", token = userToken, parse = JsonParsing::member)
    override suspend fun invite(userToken: String, email: String, password: String, role: String): TeamMember =
        obj("POST", "/api/team", userToken, json("email" to email, "password" to password, "role" to role), JsonParsing::member)
    /**
     * Posts to the same endpoint as invite() but with no password. noEmail is set to true only
     * when sendEmail is false; otherwise the key is absent.
     */
    override suspend fun inviteByLink(userToken: String, email: String, role: String, sendEmail: Boolean): TeamInvite {
        val body = org.json.JSONObject().put("email", email).put("role", role)
        if (!sendEmail) body.put("noEmail", true)
        return obj("POST", "/api/team", userToken, body, JsonParsing::teamInvite)
    }
    /**
     * When sendEmail is true the body is null, so execute sends the POST with no body and no JSON
     * Content-Type.
     */
    override suspend fun resendInvite(userToken: String, userId: String, sendEmail: Boolean): TeamInvite =
        obj("POST", "/api/team/${enc(userId)}/invite", userToken, if (sendEmail) null else org.json.JSONObject().put("noEmail", true), JsonParsing::teamInvite)
    override suspend fun setRole(userToken: String, userId: String, role: String): TeamMember =
        obj("PATCH", "/api/team/${enc(userId)}", userToken, json("role" to role), JsonParsing::member)
    override suspend fun removeMember(userToken: String, userId: String) { unit("DELETE", "/api/team/${enc(userId)}", userToken) }

    /**
     * Sent without a token or body; the response is parsed by JsonParsing.pairStart.
     */
    override suspend fun startPairing(): PairStartResponse =
        obj("POST", "/api/devices/pair/start", null, null, JsonParsing::pairStart)

    /**
     * The code goes in the query string, URL-encoded. The pairing secret travels only in the
     * X-Pairing-Secret header, which execute applies along with the other request headers.
     */
    override suspend fun pairingStatus(code: String, pairingSecret: String): PairStatusResponse =
        obj("GET", "/api/devices/pair/status?code=${enc(code)}", null, null, JsonParsing::pairStatus, headers = mapOf("X-Pairing-Secret" to pairingSecret))

    // Last response kept for 304 revalidation (ETag + parsed body); a single slot.
    @Volatile private var lastNext: Pair<String, NextResponse>? = null
    /**
     * Conditional fetch of a device's next response. A cached entry is reused only when its parsed
     * deviceId matches the requested one; then its ETag is sent as If-None-Match and a 304 is
     * accepted. Without a matching entry, notModifiedOk is false, so a 304 would fall into
     * execute's error path and raise ApiException with status 304.
     */
    override suspend fun next(deviceId: String, deviceToken: String, appVersion: String): NextResponse =
        withContext(Dispatchers.IO) {
            // The slot holds one device at a time. For example, after device A is fetched and
            // cached, a call for device B finds no prior, and B's response then replaces A's
            // entry.
            val prior = lastNext?.takeIf { it.second.deviceId == deviceId }
            // Assigned inside the onHeaders callback. execute invokes that callback right after
            // reading the status, so the ETag is captured before any 304 or error handling.
            var etag: String? = null
            val data = execute(
                "GET", "/api/devices/${enc(deviceId)}/next", deviceToken, null,
                headers = mapOf("X-App-Version" to appVersion) + (prior?.let { mapOf("If-None-Match" to it.first) } ?: emptyMap()),
                notModifiedOk = prior != null,
                onHeaders = { c -> etag = c.getHeaderField("ETag") },
            )
            // On a 304 the previously parsed response is returned without its commands, so a
            // command carried by the earlier response is not delivered a second time.
            if (data === NOT_MODIFIED) prior!!.second.copy(commands = emptyList())
            else {
                // The parsed result is stamped with the requested deviceId. This is the value that
                // the prior check compares on the next call.
                val parsed = try { JsonParsing.next(data) }
                catch (e: JSONException) { throw ApiException(-1, "malformed response from server: " + e.message, e) }
                    .copy(deviceId = deviceId)
                // If the server sent no ETag the slot is cleared to null, so the following call
                // sends no If-None-Match and cannot receive a 304 as a cache hit.
                lastNext = etag?.let { it to parsed }
                parsed
            }
        }

    /**
     * Builds the body by hand. "plays" and "acks" are always present, as empty arrays when there
     * is nothing to send. "error" and each optional section are added only when non-null, and
     * "localEvents" only when the list is non-empty.
     */
    override suspend fun report(
        deviceId: String, deviceToken: String, plays: List<PlayReport>, acks: List<String>,
        error: String?, capabilities: DeviceCapabilities?, health: DeviceHealth?, sync: SyncStatus?,
        local: LocalInfo?, localEvents: List<LocalEvent>,
    ) {
        val root = org.json.JSONObject()
        val arr = org.json.JSONArray()
        for (p in plays) {
            val item = org.json.JSONObject()
                .put("mediaId", p.mediaId)
                .put("startedAt", p.startedAtIso)
                .put("durationMs", p.durationMs)
            // The audience object, with peak and avg, is nested into the play entry only when the
            // play carries audience data.
            p.audience?.let { item.put("audience", org.json.JSONObject().put("peak", it.peak).put("avg", it.avg)) }
            arr.put(item)
        }
        root.put("plays", arr)
        root.put("acks", org.json.JSONArray(acks))
        if (error != null) root.put("error", error)
        capabilities?.let { root.put("capabilities", JsonParsing.capabilitiesJson(it)) }
        health?.let { root.put("health", JsonParsing.healthJson(it)) }
        sync?.let { root.put("sync", JsonParsing.syncJson(it)) }
        local?.let { root.put("local", JsonParsing.localInfoJson(it)) }
        if (localEvents.isNotEmpty()) {
            root.put("localEvents", org.json.JSONArray().also { a -> localEvents.forEach { a.put(JsonParsing.localEventJson(it)) } })
        }
        // The reply must still be a JSON object for obj, even though ignore discards it.
        obj("POST", "/api/devices/${enc(deviceId)}/report", deviceToken, root, this::ignore)
    }
    override suspend fun localKey(deviceId: String, deviceToken: String): LocalKey =
        obj("GET", "/api/devices/${enc(deviceId)}/local-key", deviceToken, null, JsonParsing::localKey)
    /**
     * Catches any Exception from JsonParsing.offline, not only JSONException, and reports it as
     * "malformed offline bundle". Network and status failures have already become ApiException
     * inside execute.
     */
    override suspend fun offline(deviceId: String, deviceToken: String): OfflineBundle =
        withContext(Dispatchers.IO) {
            val json = execute("GET", "/api/devices/${enc(deviceId)}/offline", deviceToken, null)
            try { JsonParsing.offline(json) }
            catch (e: Exception) { throw ApiException(-1, "malformed offline bundle: " + e.message, e) }
        }
    override suspend fun voice(deviceId: String, deviceToken: String, text: String): VoiceAction =
        obj("POST", "/api/devices/${enc(deviceId)}/voice", deviceToken, json("text" to text), JsonParsing::voiceAction)
    /**
     * diagnostics is wrapped with JSONObject(map). A null screenshot is dropped by json(). The
     * ticket id is read with getString, which throws JSONException when "id" is missing; obj
     * reports that as a malformed response.
     */
    override suspend fun reportProblem(deviceId: String, deviceToken: String, category: String, message: String?, diagnostics: Map<String, Any?>, screenshot: ByteArray?): String =
        obj("POST", "/api/devices/${enc(deviceId)}/support", deviceToken,
            json("category" to category, "message" to message, "diagnostics" to org.json.JSONObject(diagnostics), "screenshot" to screenshot?.let(::base64)), { it.getString("id") })

    override suspend fun gameResults(code: String): GameResults =
        obj("GET", "/api/play/${enc(code)}", null, null, JsonParsing::gameResults)
    /**
     * Pose, matched and people are put directly on a new JSONObject, so every field is sent
     * whatever its value.
     */
    override suspend fun reportPoseRound(deviceId: String, deviceToken: String, code: String, round: PoseRound): GameResults =
        obj("POST", "/api/devices/${enc(deviceId)}/games/${enc(code)}/rounds", deviceToken,
            org.json.JSONObject().put("pose", round.pose).put("matched", round.matched).put("people", round.people), JsonParsing::gameResults)
    override suspend fun reportHands(deviceId: String, deviceToken: String, code: String, counts: List<Int>): GameResults =
        obj("POST", "/api/devices/${enc(deviceId)}/games/${enc(code)}/hands", deviceToken,
            org.json.JSONObject().put("counts", org.json.JSONArray(counts)), JsonParsing::gameResults)

    override suspend fun supportRequests(userToken: String): List<SupportTicket> =
        arr("GET", "/api/support", token = userToken, parse = JsonParsing::supportTicket)
    override suspend fun supportRequest(userToken: String, id: String): SupportTicket =
        obj("GET", "/api/support/${enc(id)}", userToken, null, JsonParsing::supportTicket)
    override suspend fun askForHelp(userToken: String, category: String, subject: String, message: String, diagnostics: Map<String, Any?>): SupportTicket =
        obj("POST", "/api/support", userToken, json("category" to category, "subject" to subject, "message" to message, "diagnostics" to org.json.JSONObject(diagnostics)), JsonParsing::supportTicket)
    override suspend fun replySupport(userToken: String, id: String, message: String): SupportTicket =
        obj("POST", "/api/support/${enc(id)}/reply", userToken, json("message" to message), JsonParsing::supportTicket)

    /**
     * optBoolean gives false when "active" is missing; "until" and "grantedBy" go through
     * JsonParsing.str.
     */
    private fun supportAccessOf(p: org.json.JSONObject) = SupportAccess(p.optBoolean("active"), JsonParsing.str(p, "until"), JsonParsing.str(p, "grantedBy"))
    override suspend fun supportAccess(userToken: String): SupportAccess =
        obj("GET", "/api/account/support-access", userToken, null, this::supportAccessOf)
    /**
     * Zero or negative hours sends DELETE with no body; positive hours sends PUT. For example,
     * hours = 0 or -3 issues DELETE, and hours = 24 issues PUT with {"hours":24}. Both parse the
     * reply with supportAccessOf.
     */
    override suspend fun setSupportAccess(userToken: String, hours: Int): SupportAccess =
        if (hours <= 0)
            obj("DELETE", "/api/account/support-access", userToken, null, this::supportAccessOf)
        else
            obj("PUT", "/api/account/support-access", userToken, json("hours" to hours), this::supportAccessOf)

    /**
     * "replaces" is added only when non-null; code and name are always sent.
     */
    override suspend fun claimPairing(code: String, name: String, userToken: String, replaces: String?): DeviceResponse {
        val body = json("code" to code, "name" to name)
        if (replaces != null) body.put("replaces", replaces)
        return obj("POST", "/api/devices/pair/claim", userToken, body, JsonParsing::device)
    }
    override suspend fun pairPreview(code: String, userToken: String): PairPreview =
        obj("GET", "/api/devices/pair/preview?code=${enc(code)}", userToken, null, JsonParsing::pairPreview)
    override suspend fun listDevices(userToken: String): List<DeviceResponse> =
        arr("GET", "/api/devices", token = userToken, parse = JsonParsing::device)
    override suspend fun device(userToken: String, deviceId: String): DeviceResponse =
        obj("GET", "/api/devices/${enc(deviceId)}", userToken, null, JsonParsing::device)
    /**
     * json() drops the fields left null, so only the ones given are changed; an empty string is
     * sent as it is.
     */
    override suspend fun updateDevice(userToken: String, deviceId: String, name: String?, fallbackPlaylistId: String?, place: String?, display: String?): DeviceResponse =
        obj("PATCH", "/api/devices/${enc(deviceId)}", userToken,
            json("name" to name, "fallbackPlaylistId" to fallbackPlaylistId, "place" to place, "display" to display), JsonParsing::device)
    override suspend fun unpair(userToken: String, deviceId: String) {
        unit("DELETE", "/api/devices/${enc(deviceId)}", userToken)
    }

    /**
     * takeIf turns a duration of 0 or less into null, which json() drops. For example, 0 produces
     * no "durationMinutes" key, and 30 sends 30.
     */
    override suspend fun publishMedia(userToken: String, deviceId: String, mediaId: String, durationMinutes: Int) {
        obj("POST", "/api/devices/${enc(deviceId)}/publish", userToken,
            json("mediaId" to mediaId, "durationMinutes" to durationMinutes.takeIf { d -> d > 0 }), this::ignore)
    }
    override suspend fun publishPlaylist(userToken: String, deviceId: String, playlistId: String) {
        obj("POST", "/api/devices/${enc(deviceId)}/publish", userToken,
            json("playlistId" to playlistId), this::ignore)
    }
    override suspend fun clearPublish(userToken: String, deviceId: String) {
        obj("DELETE", "/api/devices/${enc(deviceId)}/publish", userToken, null, this::ignore)
    }
    override suspend fun sendCommand(userToken: String, deviceId: String, type: String) {
        obj("POST", "/api/devices/${enc(deviceId)}/commands", userToken, json("type" to type), this::ignore)
    }
    override suspend fun syncDevice(userToken: String, deviceId: String, now: Boolean) {
        // Appends "?now=1" only when now is true; the request carries no body.
        obj("POST", "/api/devices/${enc(deviceId)}/sync" + if (now) "?now=1" else "", userToken, null, this::ignore)
    }
    /**
     * Returns the "screens" count. optInt gives 0 when the field is absent.
     */
    override suspend fun syncGroup(userToken: String, groupId: String): Int =
        obj("POST", "/api/groups/${enc(groupId)}/sync", userToken, null, { it.optInt("screens") })

    /**
     * Uses the same publish endpoint as publishMedia, but sends title and mediaUrl instead of a
     * media id.
     */
    override suspend fun publishNow(deviceId: String, title: String, mediaUrl: String, userToken: String) {
        obj(
            "POST", "/api/devices/${enc(deviceId)}/publish", userToken, json("title" to title, "mediaUrl" to mediaUrl),
            this::ignore,
        )
    }

    /**
     * query() emits the parameters that are given, URL-encoded, and skips a null one.
     */
    override suspend fun listMedia(userToken: String, status: String?, scope: String?): List<MediaAsset> =
        arr("GET", "/api/media${query("status" to status, "scope" to scope)}", userToken, JsonParsing::media)

    // Streamed multipart/form-data upload: text fields (`title`, optional `eventId`) plus one
    // file part named `file`, read straight from [open].
    override suspend fun uploadMedia(
        userToken: String, fileName: String, mimeType: String, title: String, eventId: String?, adhoc: Boolean,
        onProgress: ((Long) -> Unit)?, open: () -> InputStream,
    ): MediaAsset = withContext(Dispatchers.IO) {
        // The boundary is unique per upload, which makes it unlikely that the sequence appears
        // inside the streamed file bytes.
        val boundary = "tva-" + java.util.UUID.randomUUID().toString()
        // Any adhoc flag travels as a query parameter, because the request body is the multipart
        // stream.
        val path = if (adhoc) "/api/media?adhoc=1" else "/api/media"
        // Passes a null body together with streamBody, so execute streams in chunked mode, applies
        // the 120 s read timeout, and does not add the JSON Content-Type. Only the multipart
        // header from the headers map is set.
        val data = execute(
            "POST", path, userToken, null,
            headers = mapOf("Content-Type" to "multipart/form-data; boundary=$boundary"),
            streamBody = { rawOut ->
                val out: java.io.OutputStream = if (onProgress != null) CountingStream(rawOut, onProgress) else rawOut
                writeMultipart(out, boundary, mapOf("title" to title) + (eventId?.let { mapOf("eventId" to it) } ?: emptyMap()), fileName, mimeType, open)
            },
        )
        // The upload reply is parsed as a single media object; a JSONException becomes
        // ApiException with status -1.
        try { JsonParsing.media(org.json.JSONObject(data)) }
        catch (e: JSONException) { throw ApiException(-1, "malformed response from server: " + e.message, e) }
    }

    /**
     * adhoc = true sends "adhoc": true. false maps to null, so json() drops the key, along with
     * any null bgColor, language or eventId.
     */
    override suspend fun createAnnouncement(userToken: String, text: String, bgColor: String?, language: String?, eventId: String?, adhoc: Boolean): MediaAsset =
        obj("POST", "/api/media/announcement", userToken,
            json("text" to text, "bgColor" to bgColor, "language" to language, "eventId" to eventId, "adhoc" to if (adhoc) true else null), JsonParsing::media)
    override suspend fun makeMediaEveryday(userToken: String, mediaId: String): MediaAsset =
        obj("POST", "/api/media/${enc(mediaId)}/everyday", userToken, null, JsonParsing::media)
    override suspend fun setMediaStatus(userToken: String, mediaId: String, status: String): MediaAsset =
        obj("POST", "/api/media/${enc(mediaId)}/status", userToken, json("status" to status), JsonParsing::media)
    /**
     * The query always filters for approved guest uploads of the given event.
     */
    override suspend fun guestPhotos(userToken: String, eventId: String): List<MediaAsset> =
        arr("GET", "/api/media${query("status" to "approved", "source" to "guest", "eventId" to eventId)}", userToken, JsonParsing::media)
    override suspend fun renewMedia(userToken: String, mediaId: String): MediaAsset =
        obj("POST", "/api/media/${enc(mediaId)}/renew", userToken, null, JsonParsing::media)
    /**
     * PATCH requests go out as POST with a method-override header; see execute.
     */
    override suspend fun setMediaTiming(userToken: String, mediaId: String, minSec: Int, maxSec: Int): MediaAsset =
        obj("PATCH", "/api/media/${enc(mediaId)}", userToken, json("minSec" to minSec, "maxSec" to maxSec), JsonParsing::media)
    override suspend fun renameMedia(userToken: String, mediaId: String, title: String): MediaAsset =
        obj("PATCH", "/api/media/${enc(mediaId)}", userToken, json("title" to title), JsonParsing::media)
    override suspend fun deleteMedia(userToken: String, mediaId: String) {
        unit("DELETE", "/api/media/${enc(mediaId)}", userToken)
    }
    override suspend fun getMedia(userToken: String, mediaId: String): MediaAsset =
        obj("GET", "/api/media/${enc(mediaId)}", userToken, null, JsonParsing::media)
    override suspend fun optimiseMedia(userToken: String, mediaId: String): MediaAsset =
        obj("POST", "/api/media/${enc(mediaId)}/optimise", userToken, null, JsonParsing::media)

    // Paged media loads and lookup by SHA-256 fingerprint.
    override suspend fun chatMedia(userToken: String, beforeIso: String?, limit: Int): List<MediaAsset> =
        arr("GET", "/api/media${query("scope" to "everyday", "source" to "upload", "sort" to "new", "limit" to limit.toString(), "before" to beforeIso, "with" to "playedOn")}", userToken, JsonParsing::media)
    /**
     * The hash is passed as a query value and may match several assets, hence the list result.
     */
    override suspend fun mediaByFingerprint(userToken: String, sha256: String): List<MediaAsset> =
        arr("GET", "/api/media${query("sha256" to sha256)}", userToken, JsonParsing::media)

    override suspend fun tvLoop(userToken: String, deviceId: String): TvLoop =
        obj("GET", "/api/devices/${enc(deviceId)}/loop", userToken, null, JsonParsing::loop)
    /**
     * position is always sent, keep only when given; the reply is the device's updated loop.
     */
    override suspend fun addToLoop(userToken: String, deviceId: String, mediaId: String, position: Int, keep: String?): TvLoop =
        obj("POST", "/api/devices/${enc(deviceId)}/loop/items", userToken,
            json("mediaId" to mediaId, "position" to position, "keep" to keep), JsonParsing::loop)
    override suspend fun takeOffLoop(userToken: String, deviceId: String, mediaId: String): TvLoop =
        obj("DELETE", "/api/devices/${enc(deviceId)}/loop/items/${enc(mediaId)}", userToken, null, JsonParsing::loop)
    override suspend fun setLoopItemTime(userToken: String, deviceId: String, mediaId: String, durationSec: Int): TvLoop =
        obj("PATCH", "/api/devices/${enc(deviceId)}/loop/items/${enc(mediaId)}", userToken,
            json("durationSec" to durationSec), JsonParsing::loop)
    override suspend fun deleteLoop(userToken: String, deviceId: String) {
        unit("DELETE", "/api/devices/${enc(deviceId)}/loop", userToken)
    }

    override suspend fun playlists(userToken: String, scope: String?): List<Playlist> =
        arr("GET", "/api/playlists${query("scope" to scope)}", userToken, JsonParsing::playlist)
    override suspend fun playlist(userToken: String, playlistId: String): Playlist =
        obj("GET", "/api/playlists/${enc(playlistId)}", userToken, null, JsonParsing::playlist)
    /**
     * "items" is serialised by JsonParsing.itemsJson; "eventId" is added only when non-null.
     */
    override suspend fun createPlaylist(userToken: String, name: String, items: List<PlaylistItem>, eventId: String?): Playlist {
        val body = org.json.JSONObject().put("name", name).put("items", JsonParsing.itemsJson(items))
        if (eventId != null) body.put("eventId", eventId)
        return obj("POST", "/api/playlists", userToken, body, JsonParsing::playlist)
    }
    override suspend fun makePlaylistEveryday(userToken: String, playlistId: String): Playlist =
        obj("POST", "/api/playlists/${enc(playlistId)}/everyday", userToken, null, JsonParsing::playlist)
    /**
     * PUT carries only the fields that are given. With both name and items null, the body is "{}".
     */
    override suspend fun updatePlaylist(userToken: String, playlistId: String, name: String?, items: List<PlaylistItem>?): Playlist {
        val path = "/api/playlists/${enc(playlistId)}"
        val body = org.json.JSONObject()
        if (name != null) body.put("name", name)
        if (items != null) body.put("items", JsonParsing.itemsJson(items))
        return obj("PUT", path, userToken, body, JsonParsing::playlist)
    }
    override suspend fun deletePlaylist(userToken: String, playlistId: String) {
        unit("DELETE", "/api/playlists/${enc(playlistId)}", userToken)
    }

    override suspend fun groups(userToken: String): List<ScreenGroup> =
        arr("GET", "/api/groups", token = userToken, parse = JsonParsing::group)
    /**
     * deviceIds is copied into a JSONArray in list order.
     */
    override suspend fun createGroup(userToken: String, name: String, deviceIds: List<String>): ScreenGroup =
        obj("POST", "/api/groups", userToken, org.json.JSONObject().put("name", name).put("deviceIds", org.json.JSONArray(deviceIds)), JsonParsing::group)
    override suspend fun deleteGroup(userToken: String, groupId: String) { unit("DELETE", "/api/groups/${enc(groupId)}", userToken) }
    override suspend fun publishPlaylistToGroup(userToken: String, groupId: String, playlistId: String) {
        obj("POST", "/api/groups/${enc(groupId)}/publish", userToken, json("playlistId" to playlistId), this::ignore)
    }
    override suspend fun publishMediaToGroup(userToken: String, groupId: String, mediaId: String, durationMinutes: Int) {
        obj("POST", "/api/groups/${enc(groupId)}/publish", userToken,
            json("mediaId" to mediaId, "durationMinutes" to durationMinutes.takeIf { d -> d > 0 }), this::ignore)
    }

    /**
     * When eventId is null, query() returns an empty string and the request goes to plain
     * /api/schedules.
     */
    override suspend fun schedules(userToken: String, eventId: String?): List<ScheduleEntry> =
        arr("GET", "/api/schedules${query("eventId" to eventId)}", userToken, JsonParsing::schedule)
    override suspend fun timeline(userToken: String, deviceId: String, date: String?): Timeline =
        obj("GET", "/api/schedule/timeline${query("deviceId" to deviceId, "date" to date)}", userToken, null, JsonParsing::timeline)
    override suspend fun createSchedule(userToken: String, entry: ScheduleEntry): ScheduleEntry =
        obj("POST", "/api/schedules", userToken, JsonParsing.scheduleJson(entry), JsonParsing::schedule)
    override suspend fun deleteSchedule(userToken: String, scheduleId: String) { unit("DELETE", "/api/schedules/${enc(scheduleId)}", userToken) }

    override suspend fun events(userToken: String): List<VenueEvent> =
        arr("GET", "/api/events", token = userToken, parse = JsonParsing::event)
    /**
     * startsAt and endsAt are sent as the ISO strings the caller supplies; no conversion happens
     * here.
     */
    override suspend fun createEvent(userToken: String, name: String, kind: String, startsAtIso: String, endsAtIso: String, moderateUploads: Boolean): VenueEvent =
        obj("POST", "/api/events", userToken,
            org.json.JSONObject().put("name", name).put("kind", kind).put("startsAt", startsAtIso)
                .put("endsAt", endsAtIso).put("moderateUploads", moderateUploads), JsonParsing::event)
    override suspend fun deleteEvent(userToken: String, eventId: String) { unit("DELETE", "/api/events/${enc(eventId)}", userToken) }
    /**
     * Always sends "fit": true alongside the deviceId.
     */
    override suspend fun assignScreen(userToken: String, eventId: String, deviceId: String): VenueEvent =
        obj("POST", "/api/events/${enc(eventId)}/screens", userToken, json("deviceId" to deviceId, "fit" to true), JsonParsing::event)
    override suspend fun unassignScreen(userToken: String, eventId: String, deviceId: String): VenueEvent =
        obj("DELETE", "/api/events/${enc(eventId)}/screens/${enc(deviceId)}", userToken, null, JsonParsing::event)
    override suspend fun createGuestLink(userToken: String, eventId: String, label: String): GuestLink =
        obj("POST", "/api/events/${enc(eventId)}/guest-links", userToken, json("label" to label), JsonParsing::guestLink)
    override suspend fun revokeGuestLink(userToken: String, eventId: String, token: String) { unit("DELETE", "/api/events/${enc(eventId)}/guest-links/${enc(token)}", userToken) }
    override suspend fun setEventPlaylist(userToken: String, eventId: String, items: List<PlaylistItem>) {
        obj("PUT", "/api/events/${enc(eventId)}/playlist", userToken, org.json.JSONObject().put("items", JsonParsing.itemsJson(items)), this::ignore)
    }

    /**
     * days is an Int, so it is interpolated into the query without encoding.
     */
    override suspend fun analytics(userToken: String, days: Int): AnalyticsSummary =
        obj("GET", "/api/analytics?days=$days", userToken, null, JsonParsing::analytics)

    override suspend fun aiJobs(userToken: String): List<AiJob> =
        arr("GET", "/api/ai/jobs", userToken, JsonParsing::aiJob)
    override suspend fun submitAiJob(userToken: String, prompt: String, template: String, language: String, eventId: String?): AiJob =
        obj("POST", "/api/ai/jobs", userToken, json("prompt" to prompt, "template" to template, "language" to language, "eventId" to eventId), JsonParsing::aiJob)

    override suspend fun games(userToken: String, scope: String?): List<GameSession> =
        arr("GET", "/api/games${query("scope" to scope)}", userToken, JsonParsing::game)
    /**
     * The poll, trivia and request-board builders all post to /api/games and differ only in "kind"
     * and the extra fields. "eventId" is added only when non-null.
     */
    override suspend fun createPoll(userToken: String, question: String, options: List<String>, eventId: String?): GameSession {
        val body = org.json.JSONObject().put("kind", "poll").put("question", question).put("options", org.json.JSONArray(options))
        if (eventId != null) body.put("eventId", eventId)
        return obj("POST", "/api/games", userToken, body, JsonParsing::game)
    }
    override suspend fun createTrivia(userToken: String, question: String, options: List<String>, correct: Int, eventId: String?): GameSession {
        val body = org.json.JSONObject().put("kind", "trivia").put("question", question)
            .put("options", org.json.JSONArray(options)).put("correct", correct)
        if (eventId != null) body.put("eventId", eventId)
        return obj("POST", "/api/games", userToken, body, JsonParsing::game)
    }
    /**
     * The prompt is sent under the "question" key.
     */
    override suspend fun createRequestBoard(userToken: String, prompt: String, eventId: String?): GameSession {
        val body = org.json.JSONObject().put("kind", "requests").put("question", prompt)
        if (eventId != null) body.put("eventId", eventId)
        return obj("POST", "/api/games", userToken, body, JsonParsing::game)
    }
    /**
     * "options" is sent only when the list is non-empty, "correct" only when kind is "trivia", and
     * "handsUp" only when true.
     */
    override suspend fun createGame(userToken: String, kind: String, question: String, options: List<String>, correct: Int, handsUp: Boolean, eventId: String?): GameSession {
        val body = org.json.JSONObject().put("kind", kind).put("question", question)
        if (options.isNotEmpty()) body.put("options", org.json.JSONArray(options))
        if (kind == "trivia") body.put("correct", correct)
        if (handsUp) body.put("handsUp", true)
        if (eventId != null) body.put("eventId", eventId)
        return obj("POST", "/api/games", userToken, body, JsonParsing::game)
    }
    override suspend fun poses(userToken: String): List<PoseInfo> =
        arr("GET", "/api/poses", userToken, JsonParsing::pose)
    /**
     * The PATCH body carries only the countAudience flag.
     */
    override suspend fun setCountAudience(userToken: String, deviceId: String, on: Boolean): DeviceResponse =
        obj("PATCH", "/api/devices/${enc(deviceId)}", userToken, org.json.JSONObject().put("countAudience", on), JsonParsing::device)
    override suspend fun setGuestCast(userToken: String, deviceId: String, on: Boolean): DeviceResponse =
        obj("PATCH", "/api/devices/${enc(deviceId)}", userToken, org.json.JSONObject().put("guestCast", on), JsonParsing::device)
    override suspend fun auditLog(userToken: String): List<AuditEntry> =
        arr("GET", "/api/audit", userToken, JsonParsing::audit)
    /**
     * This account-level overload takes only a user token, unlike the device overload, which takes
     * a device id and token.
     */
    override suspend fun localKey(userToken: String): LocalKey =
        obj("GET", "/api/account/local-key", userToken, null, JsonParsing::localKey)
    override suspend fun rotateLocalKey(userToken: String): LocalKey =
        obj("POST", "/api/account/local-key/rotate", userToken, null, JsonParsing::localKey)
    /**
     * The path ends in "open" or "close" depending on the flag; no body is sent.
     */
    override suspend fun setGameOpen(userToken: String, gameId: String, open: Boolean): GameSession =
        obj("POST", "/api/games/${enc(gameId)}/${if (open) "open" else "close"}", userToken, null, JsonParsing::game)

    /**
     * URLEncoder applies form encoding: a space becomes "+" and "/" becomes "%2F". For example, "a
     * b/c" encodes to "a+b%2Fc".
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * Pairs with a null value are skipped, and only values are encoded, not keys. For example,
     * query("status" to "ready", "scope" to null) gives "?status=ready", and all-null pairs give
     * "".
     */
    private fun query(vararg pairs: Pair<String, String?>): String {
        val q = pairs.mapNotNull { (k, v) -> v?.let { k to it } }
            .joinToString("&") { (k, v) -> "$k=${enc(v)}" }
        return if (q.isEmpty()) "" else "?$q"
    }

    /**
     * Null values are skipped so optional fields are omitted. A repeated key ends up with the
     * later value, because put replaces.
     */
    private fun json(vararg pairs: Pair<String, Any?>): org.json.JSONObject {
        val obj = org.json.JSONObject()
        for ((k, v) in pairs) if (v != null) obj.put(k, v)
        return obj
    }

    /**
     * Serialises the body with toString() and parses the reply as a JSONObject. execute
     * substitutes "{}" for a blank body, so parse receives an empty object. Only JSONException is
     * converted; other exceptions from parse propagate as they are.
     */
    private suspend fun <T> obj(method: String, path: String, token: String?, body: org.json.JSONObject?, parse: (org.json.JSONObject) -> T, headers: Map<String, String> = emptyMap()): T =
        withContext(Dispatchers.IO) { val json = execute(method, path, token, body?.toString(), headers); try { parse(org.json.JSONObject(json)) } catch (e: JSONException) { throw ApiException(-1, "malformed response from server: " + e.message, e) } }
    /**
     * Never sends a body. Each array element must be an object: getJSONObject throws JSONException
     * otherwise, which is reported as a malformed response.
     */
    private suspend fun <T> arr(method: String, path: String, token: String?, parse: (org.json.JSONObject) -> T): List<T> =
        withContext(Dispatchers.IO) {
            val json = execute(method, path, token, null)
            try { val a = org.json.JSONArray(json); (0 until a.length()).map { parse(a.getJSONObject(it)) } }
            catch (e: JSONException) { throw ApiException(-1, "malformed response from server: " + e.message, e) }
        }
    /**
     * Only the status matters here; the response text from execute is discarded.
     */
    private suspend fun unit(method: String, path: String, token: String?) { withContext(Dispatchers.IO) { execute(method, path, token, null) } }

    // Parser for endpoints whose response body is not used.
    private fun ignore(o: org.json.JSONObject) {}

    // `body` is for JSON requests; `streamBody`, when set, streams the request body chunked
    // (multipart upload). `notModifiedOk` treats a 304 as a cache hit (returns NOT_MODIFIED).
    private fun execute(method: String, path: String, token: String?, body: String?, headers: Map<String, String> = emptyMap(), streamBody: ((java.io.OutputStream) -> Unit)? = null, notModifiedOk: Boolean = false, onHeaders: ((java.net.HttpURLConnection) -> Unit)? = null): String {
        // The path is appended directly to baseUrl, so every caller passes a path that starts with
        // "/".
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            if (method == "PATCH") {
                // PATCH is tunnelled as POST, with the real method named in
                // X-HTTP-Method-Override.
                connection.requestMethod = "POST"
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else connection.requestMethod = method
            // Connect timeout is 10 s. Read timeout is 120 s for streamed uploads and 15 s
            // otherwise.
            connection.connectTimeout = 10_000
            connection.readTimeout = if (streamBody != null) 120_000 else 15_000
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            // The client header is set only when ClientId.header is non-empty.
            ClientId.header.takeIf { it.isNotEmpty() }?.let { connection.setRequestProperty(ClientId.HEADER, it) }
            // Caller headers are applied after the fixed ones, so they can replace any of them
            // that share a name.
            for ((k, v) in headers) connection.setRequestProperty(k, v)
            // Chunked streaming mode with 64 KiB chunks stops HttpURLConnection from buffering the
            // whole upload in memory before sending.
            if (streamBody != null) {
                connection.doOutput = true
                connection.setChunkedStreamingMode(65536)
                // use closes the output stream once streamBody returns, which ends the request
                // body.
                connection.outputStream.use { streamBody(it) }
            } else if (body != null) {
                connection.doOutput = true
                // The JSON Content-Type is set only on this path. Streamed uploads rely on the
                // Content-Type passed in headers.
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status line; any
            // IOException here is mapped in the catch below.
            val code = connection.responseCode
            // The policy header is passed to ClientId.sawStamp on every response, including errors
            // and 304s.
            connection.getHeaderField(ClientId.POLICY_HEADER)?.let(ClientId::sawStamp)
            // Runs before the 304 return and before the error checks, so callers see headers on
            // every status.
            onHeaders?.invoke(connection)
            // NOT_MODIFIED is returned only when the caller opted in; next() detects it by
            // identity.
            if (code == 304 && notModifiedOk) return NOT_MODIFIED
            // errorStream can be null, in which case the text below becomes "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val json = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText) ?: ""
            // The error body is parsed on a best-effort basis. The message comes from its "error"
            // field, or else "request failed with status 404" for a 404. The policy is parsed
            // inside runCatching, so a bad policy object cannot replace this ApiException with
            // another error.
            if (code !in 200..299) {
                val obj = try { org.json.JSONObject(json) } catch (e: Throwable) { null }
                throw ApiException(code, obj?.let { JsonParsing.str(it, "error") } ?: "request failed with status $code",
                    policy = obj?.optJSONObject("policy")?.let { runCatching { JsonParsing.policy(it) }.getOrNull() },
                    code = obj?.let { JsonParsing.str(it, "code") })
            }
            // A blank success body becomes "{}" so object parsers receive an empty object.
            return json.ifBlank { "{}" }
        } catch (e: ApiException) {
            // Caught first so an ApiException raised above propagates as thrown, ahead of the
            // IOException branch.
            throw e
        } catch (e: IOException) {
            // Timeouts and connection failures arrive here and become status -1 with a "network
            // error" message.
            throw ApiException(-1, "network error: " + e.message, e)
        } finally {
            // Runs on every path, including the early NOT_MODIFIED return and thrown errors.
            connection.disconnect()
        }
    }

    /**
     * NOT_MODIFIED is a freshly allocated String, so the identity check in next() cannot match any
     * body string that execute returns.
     */
    companion object {
        // Sentinel returned by [execute] for a 304; compared by identity.
        private val NOT_MODIFIED = String(CharArray(0))

        /**
         * All multipart framing text is written as UTF-8 bytes.
         */
        private fun writeBytes(out: java.io.OutputStream, s: String) { out.write(s.toByteArray(Charsets.UTF_8)) }

        /** multipart/form-data framing around the streamed file bytes. */
        internal fun writeMultipart(out: java.io.OutputStream, boundary: String, fields: Map<String, String>, fileName: String, mimeType: String, open: () -> InputStream) {
            // Each text field becomes its own part: a boundary line, a Content-Disposition header,
            // a blank line, then the value followed by CRLF.
            for ((k, v) in fields) {
                writeBytes(out, "--$boundary\r\n")
                writeBytes(out, "Content-Disposition: form-data; name=\"$k\"\r\n\r\n")
                writeBytes(out, "$v\r\n")
            }
            // Double quotes, CR and LF are removed so the name cannot end the quoted filename
            // value or start a new header line. For example, a"b\n.jpg becomes ab.jpg.
            val cleanName = fileName.replace("\"", "").replace("\r", "").replace("\n", "")
            writeBytes(out, "--$boundary\r\n")
            writeBytes(out, "Content-Disposition: form-data; name=\"file\"; filename=\"$cleanName\"\r\n")
            writeBytes(out, "Content-Type: $mimeType\r\n\r\n")
            // open() is called only here, inside the streaming callback, and use closes the input
            // after copying in 64 KiB blocks.
            open().use { it.copyTo(out, 65536) }
            // The final boundary ends with "--", which marks the end of the multipart body.
            writeBytes(out, "\r\n--$boundary--\r\n")
        }
    }
}
