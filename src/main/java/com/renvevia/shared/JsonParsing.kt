/*
 * Maps the API's JSON to the shared domain models and builds JSON back from some of them, with no
 * state kept between calls, so calls may come in any order. The `str` extension turns a missing,
 * null or empty value into null. Private helpers turn a missing array into an empty list. Each
 * parser reads required keys with `get*`, so a missing key throws JSONException, and reads
 * optional keys with `opt*` and a default. Larger parsers build on smaller ones: `device` uses
 * `capabilities`, `health`, `syncStatus`, `localInfo`, `approx` and `origin`, while `next` and
 * `offline` use `plan`, which uses `playItem`. The `*Json` writers mostly leave out null, false or
 * zero fields, and the matching parser reads those back as the same values.
 */
package com.renvevia.shared

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Tolerant mappers between the API's JSON and the shared domain models.
 * Unknown keys are ignored.
 */
object JsonParsing {

    /** Non-empty string for a key, or null when absent, null or empty. */
    fun JSONObject.str(key: String): String? =
        if (has(key) && !isNull(key)) getString(key).takeIf { it.isNotEmpty() } else null

    /** [str] for callers outside this object. */
    @JvmName("strOf")
    fun str(o: JSONObject, key: String): String? = o.str(key)

    /**
     * Builds a list the size of the array and maps each index through `at`. A null array, such as
     * a missing key passed in from `optJSONArray`, gives an empty list. `getJSONObject` throws
     * when an element is not an object, so one bad element fails the whole parse.
     */
    private fun <T> JSONArray?.mapObjects(at: (JSONObject) -> T): List<T> =
        if (this == null) emptyList() else List(length()) { at(getJSONObject(it)) }

    /**
     * Reads every element with `getString`. A null array gives an empty list.
     */
    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else List(length()) { getString(it) }

    /**
     * Reads every element with `getInt`, which throws when an element can't be read as an int, so
     * the caller's parse fails. A null array gives an empty list.
     */
    private fun JSONArray?.ints(): List<Int> =
        if (this == null) emptyList() else List(length()) { getInt(it) }

    /**
     * All four fields are required, so a response missing any of them throws instead of giving a
     * partial login.
     */
    fun auth(o: JSONObject): AuthResponse = AuthResponse(
        token = o.getString("token"),
        userId = o.getString("userId"),
        accountId = o.getString("accountId"),
        role = o.getString("role"),
    )

    /**
     * Only id, email and role are required. The two flags are false when absent, and
     * `inviteExpiresAt` is null when absent or empty.
     */
    fun member(o: JSONObject): TeamMember = TeamMember(
        id = o.getString("id"),
        email = o.getString("email"),
        role = o.getString("role"),
        invitePending = o.optBoolean("invitePending"),
        inviteExpiresAt = o.str("inviteExpiresAt"),
        mustChangePassword = o.optBoolean("mustChangePassword"),
    )

    fun uiSettings(o: JSONObject): UiSettings {
        // Default instance; its `secondsSteps` is the fallback when the sent steps are unusable.
        val d = UiSettings()
        // Out-of-range values are dropped before the order check. For example, [0, 5, 10, 10, 30]
        // filters to [5, 10, 10, 30]. The repeated 10 is not strictly increasing, so the defaults
        // are used.
        val raw = o.optJSONArray("secondsSteps").ints().filter { it in 1..3600 }
        // steps must be at least two and strictly increasing, else the defaults apply
        val seconds = if (raw.size >= 2 && raw.zipWithNext().all { (a, b) -> b > a }) raw else d.secondsSteps
        // `undo` has no default here: a missing array gives an empty list, not `d.undo`.
        val undo = o.optJSONArray("undo").strings()
        // Clamped to 3..30 seconds, so 45 becomes 30 and 1 becomes 3. A missing key keeps the
        // default before clamping.
        val undoSec = o.optInt("undoSec", d.undoSec).coerceIn(3, 30)
        return UiSettings(seconds, undo, undoSec)
    }

    /**
     * `signupMode` falls back to "open" when absent.
     */
    fun authConfig(o: JSONObject): AuthConfig = AuthConfig(
        signupMode = o.optString("signupMode", "open"),
        businessTypes = o.optJSONArray("businessTypes").mapObjects {
            // A business type with a missing key or label gets empty strings rather than failing.
            BusinessType(it.optString("key"), it.optString("label"))
        },
        tvInstall = o.optJSONObject("tvInstall")?.let {
            // Only `playUrl` has a fallback, taken from a default TvInstall. The other links stay
            // null when absent or empty, and a missing `tvInstall` object uses the whole default
            // TvInstall.
            val d = TvInstall()
            TvInstall(
                playUrl = it.str("playUrl") ?: d.playUrl,
                playOptIn = it.str("playOptIn"),
                playGroupUrl = it.str("playGroupUrl"),
                amazonUrl = it.str("amazonUrl"),
                shortUrl = it.str("shortUrl"),
                downloaderCode = it.str("downloaderCode"),
                downloadPage = it.str("downloadPage"),
            )
        } ?: TvInstall(),
        browserPlayerUrl = o.optJSONObject("browserPlayer")?.str("url"),
    )

    /**
     * The invite response carries the member fields at its top level, so `member` reads from the
     * same object as `inviteUrl` and `emailed`.
     */
    fun teamInvite(o: JSONObject): TeamInvite = TeamInvite(
        member = member(o),
        inviteUrl = o.optString("inviteUrl"),
        emailed = o.optBoolean("emailed"),
    )

    /**
     * id and name are required. timezone and language default to "UTC" and "en", and a missing
     * `downloads` object uses a default DownloadSettings.
     */
    fun account(o: JSONObject): Account = Account(
        id = o.getString("id"),
        name = o.getString("name"),
        timezone = o.optString("timezone", "UTC"),
        language = o.optString("language", "en"),
        fallbackPlaylistId = o.str("fallbackPlaylistId"),
        aiCredits = o.optInt("aiCredits"),
        eventRetentionDays = if (o.has("eventRetentionDays")) o.optInt("eventRetentionDays") else Account.DEFAULT_EVENT_RETENTION_DAYS,
        needsSetup = o.optBoolean("needsSetup"),
        businessType = o.str("businessType"),
        downloads = o.optJSONObject("downloads")?.let { downloads(it) } ?: DownloadSettings(),
    )

    fun language(o: JSONObject): LanguageOption = LanguageOption(
        code = o.getString("code"),
        name = o.optString("name"),
        native = o.optString("native"),
        rtl = o.optBoolean("rtl"),
    )

    /**
     * Expects the raw text to be a top-level array of objects. Any other shape throws
     * JSONException.
     */
    fun languages(raw: String): List<LanguageOption> {
        val a = JSONArray(raw)
        return List(a.length()) { language(a.getJSONObject(it)) }
    }

    /**
     * `user` and `account` are required nested objects; `policy` is null when absent.
     */
    fun me(o: JSONObject): Me = Me(
        user = member(o.getJSONObject("user")),
        account = account(o.getJSONObject("account")),
        policy = o.optJSONObject("policy")?.let { policy(it) },
    )

    /**
     * Both fields fall back to empty strings, so this never throws on missing keys.
     */
    fun serverInfo(o: JSONObject): ServerInfo = ServerInfo(
        version = o.optString("version"),
        commit = o.optString("commit"),
    )

    /**
     * `severity`, `latest`, `storeUrl` and `downloadUrl` are null when absent or empty. Each
     * notice's fields fall back to empty strings and an empty feature list.
     */
    fun policy(o: JSONObject): ClientPolicy = ClientPolicy(
        stamp = o.optString("stamp"),
        severity = o.str("severity"),
        notices = o.optJSONArray("notices").mapObjects {
            CompatNotice(
                id = it.optString("id"),
                severity = it.optString("severity"),
                title = it.optString("title"),
                message = it.optString("message"),
                features = it.optJSONArray("features").strings(),
            )
        },
        latest = o.str("latest"),
        storeUrl = o.str("storeUrl"),
        latestCode = o.optInt("latestCode", 0).takeIf { it > 0 },
        downloadUrl = o.str("downloadUrl"),
    )

    /**
     * deviceId, code and pairingSecret are required. `ttlSeconds` falls back to 300 and
     * `expiresAt` to an empty string.
     */
    fun pairStart(o: JSONObject): PairStartResponse = PairStartResponse(
        deviceId = o.getString("deviceId"),
        code = o.getString("code"),
        pairingSecret = o.getString("pairingSecret"),
        expiresAt = o.optString("expiresAt"),
        ttlSeconds = o.optInt("ttlSeconds", 300),
    )

    /**
     * `claimed` must be present and boolean. The token and names stay null until the server
     * returns them.
     */
    fun pairStatus(o: JSONObject): PairStatusResponse = PairStatusResponse(
        claimed = o.getBoolean("claimed"),
        deviceId = o.str("deviceId"),
        deviceToken = o.str("deviceToken"),
        deviceName = o.str("deviceName"),
        accountName = o.str("accountName"),
    )

    /**
     * Only `id` is required. Each nested object is parsed only when present and stays null
     * otherwise, while each nested array gives an empty list when absent.
     */
    fun device(o: JSONObject): DeviceResponse = DeviceResponse(
        id = o.getString("id"),
        name = o.optString("name"),
        status = o.optString("status", "offline"),
        nowPlaying = o.str("nowPlaying"),
        source = o.optString("source", "none"),
        lastSeenAt = o.str("lastSeenAt"),
        appVersion = o.str("appVersion"),
        lastError = o.str("lastError"),
        fallbackPlaylistId = o.str("fallbackPlaylistId"),
        groupIds = o.optJSONArray("groupIds").strings(),
        eventName = o.str("eventName"),
        hasOverride = o.optBoolean("hasOverride"),
        capabilities = o.optJSONObject("capabilities")?.let { capabilities(it) },
        countAudience = o.optBoolean("countAudience"),
        guestCast = o.optBoolean("guestCast"),
        health = o.optJSONObject("health")?.let { health(it) },
        sync = o.optJSONObject("sync")?.let { syncStatus(it) },
        readiness = o.optJSONObject("readiness")?.let {
            // Readiness state defaults to "not_ready" and `days` to 1. The event name and start
            // both come from the optional nested "event" object.
            Readiness(
                state = it.optString("state", "not_ready"),
                readyUntil = it.str("readyUntil"),
                itemsReady = it.optInt("itemsReady"),
                itemsTotal = it.optInt("itemsTotal"),
                leftMb = it.optLong("leftMb"),
                days = it.optInt("days", 1),
                eventName = it.optJSONObject("event")?.str("name"),
                eventStartsAt = it.optJSONObject("event")?.str("startsAt"),
                downloadNow = it.optBoolean("downloadNow"),
            )
        },
        support = o.optJSONArray("support").mapObjects {
            // A feature with no status reads as "unknown".
            Feature(
                id = it.optString("id"),
                name = it.optString("name"),
                status = it.optString("status", "unknown"),
                reason = it.optString("reason"),
            )
        },
        override = o.optJSONObject("override")?.let {
            // `adhoc` is false and `expiresAt` null when absent.
            OverrideInfo(
                title = it.optString("title"),
                adhoc = it.optBoolean("adhoc"),
                expiresAt = it.str("expiresAt"),
            )
        },
        local = o.optJSONObject("local")?.let(::localInfo),
        place = o.str("place"),
        approxLocation = o.optJSONObject("approxLocation")?.let(::approx),
        preview = o.optJSONArray("preview").mapObjects {
            // `kind` and `title` fall back to empty strings; the remaining fields are null when
            // absent or empty.
            PreviewItem(
                kind = it.optString("kind"),
                title = it.optString("title"),
                url = it.str("url"),
                text = it.str("text"),
                bgColor = it.str("bgColor"),
                textColor = it.str("textColor"),
                thumbUrl = it.str("thumbUrl"),
            )
        },
        player = o.str("player"),
        display = o.str("display"),
        origin = o.optJSONObject("origin")?.let(::origin),
    )

    /**
     * `optDouble` gives NaN for a missing coordinate, and NaN is mapped to null so an absent lat
     * or lon is not mistaken for a number.
     */
    private fun approx(it: JSONObject) = ApproxLocation(
        city = it.str("city"),
        region = it.str("region"),
        country = it.str("country"),
        lat = it.optDouble("lat").let { d -> if (d.isNaN()) null else d },
        lon = it.optDouble("lon").let { d -> if (d.isNaN()) null else d },
    )

    /**
     * Every field is optional and null when absent or empty. `place` reuses `approx`.
     */
    fun origin(o: JSONObject): ScreenOrigin = ScreenOrigin(
        installId = o.str("installId"),
        browser = o.str("browser"),
        os = o.str("os"),
        model = o.str("model"),
        screen = o.str("screen"),
        language = o.str("language"),
        timeZone = o.str("timeZone"),
        network = o.str("network"),
        place = o.optJSONObject("place")?.let(::approx),
        openedAt = o.str("openedAt"),
    )

    /**
     * `farKm` is 0 when absent. The known-as id and name come from the optional "knownAs" object.
     */
    fun pairPreview(o: JSONObject): PairPreview = PairPreview(
        origin = o.optJSONObject("origin")?.let(::origin),
        farKm = o.optInt("farKm", 0),
        knownAsId = o.optJSONObject("knownAs")?.str("id"),
        knownAsName = o.optJSONObject("knownAs")?.str("name"),
    )

    /**
     * `port` is 0 and `override` null when absent.
     */
    fun localInfo(o: JSONObject): LocalInfo = LocalInfo(
        lanIp = o.str("lanIp"),
        port = o.optInt("port"),
        override = o.optJSONObject("override")?.let {
            // Missing override fields become empty strings, not null.
            LocalOverrideInfo(
                title = it.optString("title"),
                expiresAt = it.optString("expiresAt"),
                by = it.optString("by"),
            )
        },
    )

    /**
     * Mirrors `localInfo`. A null `lanIp` and a null override are left out, and `localInfo` reads
     * both back as null.
     */
    fun localInfoJson(l: LocalInfo): JSONObject = JSONObject().apply {
        l.lanIp?.let { put("lanIp", it) }
        put("port", l.port)
        l.override?.let {
            put("override", JSONObject().put("title", it.title).put("expiresAt", it.expiresAt).put("by", it.by))
        }
    }

    /**
     * Writes the same four keys that `localEvent` reads. The time is stored under "at".
     */
    fun localEventJson(e: LocalEvent): JSONObject =
        JSONObject().put("at", e.atIso).put("action", e.action).put("title", e.title).put("by", e.by)

    /**
     * Every key is optional and falls back to an empty string, so this never throws on missing
     * keys.
     */
    fun localEvent(o: JSONObject): LocalEvent = LocalEvent(
        atIso = o.optString("at"),
        action = o.optString("action"),
        title = o.optString("title"),
        by = o.optString("by"),
    )

    fun supportTicket(o: JSONObject): SupportTicket {
        // A missing `messages` array becomes an empty one, so the ticket always has a message
        // list.
        val messages = o.optJSONArray("messages") ?: JSONArray()
        return SupportTicket(
            id = o.getString("id"),
            subject = o.optString("subject"),
            category = o.optString("category"),
            status = o.optString("status", "open"),
            updatedAt = o.optString("updatedAt"),
            messages = List(messages.length()) { i ->
                val m = messages.getJSONObject(i)
                // `fromStaff` is true only when "from" is exactly "staff"; any other value or a
                // missing key reads as false.
                SupportMessage(
                    id = m.optString("id"),
                    fromStaff = m.optString("from") == "staff",
                    author = m.optString("author"),
                    body = m.optString("body"),
                    at = m.optString("at"),
                )
            },
        )
    }

    /**
     * `key` is required. `previousKey` is null when absent or empty, and `version` is 0.
     */
    fun localKey(o: JSONObject): LocalKey = LocalKey(
        key = o.getString("key"),
        previousKey = o.str("previousKey"),
        version = o.optInt("version"),
        venue = o.optString("venue"),
    )

    /**
     * `previousKey` is written only when set, matching `localKey`, which reads it back as null
     * when missing.
     */
    fun localKeyJson(k: LocalKey): JSONObject = JSONObject()
        .put("key", k.key).put("version", k.version).put("venue", k.venue)
        .apply { k.previousKey?.let { put("previousKey", it) } }

    /**
     * `network` defaults to "other" and `wifiLevel` to -1. The remaining numbers are 0 when
     * absent.
     */
    fun health(o: JSONObject): DeviceHealth = DeviceHealth(
        storageFreeMb = o.optLong("storageFreeMb"),
        storageTotalMb = o.optLong("storageTotalMb"),
        cacheMb = o.optLong("cacheMb"),
        network = o.optString("network", "other"),
        wifiLevel = o.optInt("wifiLevel", -1),
        wifiRssi = o.optInt("wifiRssi"),
        linkMbps = o.optInt("linkMbps"),
        uptimeSec = o.optLong("uptimeSec"),
        updatedAt = o.str("updatedAt"),
    )

    /**
     * Writes every `health` field except `updatedAt`, so a round trip through this and `health`
     * gives a null `updatedAt`.
     */
    fun healthJson(h: DeviceHealth): JSONObject = JSONObject()
        .put("storageFreeMb", h.storageFreeMb).put("storageTotalMb", h.storageTotalMb)
        .put("cacheMb", h.cacheMb)
        .put("network", h.network).put("wifiLevel", h.wifiLevel).put("wifiRssi", h.wifiRssi)
        .put("linkMbps", h.linkMbps).put("uptimeSec", h.uptimeSec)

    /**
     * Sizes and counts are 0 when absent; `version`, `error` and `waitingQuiet` are null.
     */
    fun syncStatus(o: JSONObject): SyncStatus = SyncStatus(
        version = o.str("version"),
        // the zero time "0001-..." means unset
        syncedAt = o.str("syncedAt")?.takeIf { !it.startsWith("0001-") },
        readyUntil = o.str("readyUntil")?.takeIf { !it.startsWith("0001-") },
        itemsReady = o.optInt("itemsReady"),
        itemsTotal = o.optInt("itemsTotal"),
        needMb = o.optLong("needMb"),
        savedMb = o.optLong("savedMb"),
        error = o.str("error"),
        peerMb = o.optLong("peerMb"),
        waitingQuiet = o.str("waitingQuiet"),
    )

    /**
     * Null strings are left out, and `syncStatus` reads them back as null. The counters are always
     * written.
     */
    fun syncJson(st: SyncStatus): JSONObject = JSONObject().apply {
        st.version?.let { put("version", it) }
        st.syncedAt?.let { put("syncedAt", it) }
        st.readyUntil?.let { put("readyUntil", it) }
        put("itemsReady", st.itemsReady)
        put("itemsTotal", st.itemsTotal)
        put("needMb", st.needMb)
        put("savedMb", st.savedMb)
        st.error?.let { put("error", it) }
        // `peerMb` is written only when positive. `syncStatus` reads a missing key as 0, so zero
        // or negative values round-trip as 0.
        if (st.peerMb > 0) put("peerMb", st.peerMb)
        st.waitingQuiet?.let { put("waitingQuiet", it) }
    }

    /**
     * Every field is optional. Booleans are false, numbers 0 and lists empty when absent, so a
     * sparse object still parses.
     */
    fun capabilities(o: JSONObject): DeviceCapabilities = DeviceCapabilities(
        cameras = o.optJSONArray("cameras").mapObjects {
            // A camera with no facing reads as "external".
            CameraInfo(it.optString("id"), it.optString("facing", "external"))
        },
        microphone = o.optBoolean("microphone"),
        touch = o.optBoolean("touch"),
        display = o.str("display"),
        android = o.str("android"),
        model = o.str("model"),
        updatedAt = o.str("updatedAt"),
        os = o.str("os"),
        soc = o.str("soc"),
        ramMb = o.optInt("ramMb"),
        lowRam = o.optBoolean("lowRam"),
        cpuCores = o.optInt("cpuCores"),
        abis = o.optJSONArray("abis").strings(),
        refreshHz = o.optDouble("refreshHz", 0.0),
        hdr = o.optJSONArray("hdr").strings(),
        decoders = o.optJSONArray("decoders").mapObjects {
            // A decoder without sizes has 0 for both.
            VideoDecoder(
                codec = it.optString("codec"),
                maxWidth = it.optInt("maxWidth"),
                maxHeight = it.optInt("maxHeight"),
                hw = it.optBoolean("hw"),
            )
        },
        usbHost = o.optBoolean("usbHost"),
        bluetooth = o.optBoolean("bluetooth"),
        ethernet = o.optBoolean("ethernet"),
        offlineDays = o.optInt("offlineDays"),
        peerCopy = o.optBoolean("peerCopy"),
    )

    /**
     * Writes only what differs from the parser's defaults: null strings, false flags, zero numbers
     * and empty lists are left out, and `capabilities` restores them. Cameras are always written,
     * even as an empty array.
     */
    fun capabilitiesJson(c: DeviceCapabilities): JSONObject = JSONObject().apply {
        put("cameras", JSONArray().apply {
            c.cameras.forEach { put(JSONObject().put("id", it.id).put("facing", it.facing)) }
        })
        put("microphone", c.microphone)
        put("touch", c.touch)
        c.display?.let { put("display", it) }
        c.android?.let { put("android", it) }
        c.model?.let { put("model", it) }
        c.updatedAt?.let { put("updatedAt", it) }
        c.os?.let { put("os", it) }
        c.soc?.let { put("soc", it) }
        if (c.ramMb > 0) put("ramMb", c.ramMb)
        if (c.lowRam) put("lowRam", true)
        if (c.cpuCores > 0) put("cpuCores", c.cpuCores)
        if (c.abis.isNotEmpty()) put("abis", JSONArray(c.abis))
        if (c.refreshHz > 0) put("refreshHz", c.refreshHz)
        if (c.hdr.isNotEmpty()) put("hdr", JSONArray(c.hdr))
        // Each decoder writes `hw` only when true, matching the reader's false default.
        if (c.decoders.isNotEmpty()) put("decoders", JSONArray().apply {
            c.decoders.forEach {
                put(JSONObject().put("codec", it.codec).put("maxWidth", it.maxWidth)
                    .put("maxHeight", it.maxHeight).apply { if (it.hw) put("hw", true) })
            }
        })
        if (c.usbHost) put("usbHost", true)
        if (c.bluetooth) put("bluetooth", true)
        if (c.ethernet) put("ethernet", true)
        if (c.offlineDays > 0) put("offlineDays", c.offlineDays)
        if (c.peerCopy) put("peerCopy", true)
    }

    /**
     * `key` and `kind` are required. Sizes and durations are 0 when absent, and optional text
     * fields are null when absent or empty.
     */
    fun playItem(o: JSONObject): PlayItem = PlayItem(
        key = o.getString("key"),
        kind = o.getString("kind"),
        title = o.optString("title"),
        url = o.str("url"),
        sha256 = o.str("sha256"),
        sizeBytes = o.optLong("sizeBytes"),
        durationSec = o.optInt("durationSec"),
        minSec = o.optInt("minSec"),
        language = o.str("language"),
        text = o.str("text"),
        bgColor = o.str("bgColor"),
        textColor = o.str("textColor"),
        game = o.optJSONObject("game")?.let {
            // When a game object is present, its `code` and `joinPath` are required, so a game
            // without them fails the whole item.
            GameInfo(
                code = it.getString("code"),
                joinUrl = it.getString("joinPath"),
                kind = it.optString("kind", "poll"),
                question = it.optString("question"),
                options = it.optJSONArray("options").strings(),
                handsUp = it.optBoolean("handsUp"),
            )
        },
        by = o.str("by"),
        sharedAt = o.str("sharedAt"),
        expiresAtMs = IsoTime.parse(o.str("expiresAt")),
    )

    /**
     * `title`, `sizeBytes` and `durationSec` are always written, while null optional fields and a
     * non-positive `minSec` are left out. `expiresAtMs` is turned back into ISO text with IsoTime.
     */
    fun playItemJson(i: PlayItem): JSONObject = JSONObject().apply {
        put("key", i.key); put("kind", i.kind); put("title", i.title)
        i.url?.let { put("url", it) }; i.sha256?.let { put("sha256", it) }
        put("sizeBytes", i.sizeBytes); put("durationSec", i.durationSec)
        if (i.minSec > 0) put("minSec", i.minSec)
        i.language?.let { put("language", it) }
        i.text?.let { put("text", it) }; i.bgColor?.let { put("bgColor", it) }
        i.textColor?.let { put("textColor", it) }; i.by?.let { put("by", it) }; i.sharedAt?.let { put("sharedAt", it) }
        i.expiresAtMs?.let { put("expiresAt", IsoTime.format(it)) }
    }

    /**
     * `source` defaults to "none" and `version` to an empty string. Every item goes through
     * `playItem`, so one item missing key or kind fails the whole plan.
     */
    fun plan(o: JSONObject): PlayPlan = PlayPlan(
        source = o.optString("source", "none"),
        name = o.str("name"),
        items = o.optJSONArray("items").mapObjects(::playItem),
        version = o.optString("version"),
    )

    /**
     * Parses the raw text once and also keeps it in rawJson. Only the commands, the plan items and
     * their fields are strict; a command without "id" or "type" fails the whole response.
     */
    fun next(raw: String): NextResponse {
        val o = JSONObject(raw)
        // The plan fields sit at the top level of the response, so `plan` reads the same object.
        val plan = plan(o)
        return NextResponse(
            plan = plan,
            deviceName = o.optString("deviceName"),
            commands = o.optJSONArray("commands").mapObjects {
                // Both fields are required; one bad command throws out of `next`.
                DeviceCommand(id = it.getString("id"), type = it.getString("type"))
            },
            pollAfterSec = o.optInt("pollAfterSec", 5).coerceIn(2, 300),
            countAudience = o.optJSONObject("features")?.optBoolean("countAudience") ?: false,
            guestCast = o.optJSONObject("features")?.optBoolean("guestCast") ?: false,
            rawJson = raw,
            offlineVersion = o.str("offlineVersion"),
            serverTimeMs = IsoTime.parse(o.str("serverTime")),
            localKeyVersion = o.optInt("localKeyVersion"),
            policy = o.optJSONObject("policy")?.let { policy(it) },
            downloads = o.optJSONObject("downloads")?.let { downloads(it) },
            peers = o.optJSONArray("peers").mapObjects {
                // Peers with a blank address or a port outside 1..65535 are dropped. For example,
                // port 0 or 70000 is removed while 8080 is kept.
                Peer(lanIp = it.optString("lanIp"), port = it.optInt("port"))
            }.filter { it.lanIp.isNotBlank() && it.port in 1..65535 },
        )
    }

    /**
     * Defaults when absent: 7 days, quiet hours 01:00 to 06:00, sharing between TVs on, no speed
     * limit (0).
     */
    fun downloads(o: JSONObject): DownloadSettings = DownloadSettings(
        days = o.optInt("days", 7),
        quietHours = o.optBoolean("quietHours"),
        quietFrom = o.optString("quietFrom", "01:00"),
        quietTo = o.optString("quietTo", "06:00"),
        speedLimitMbps = o.optInt("speedLimitMbps"),
        shareBetweenTvs = o.optBoolean("shareBetweenTvs", true),
        timezone = o.str("timezone"),
    )

    /**
     * `timezone` is not written, so a round trip through `downloads` gives null for it.
     */
    fun downloadsJson(d: DownloadSettings): JSONObject = JSONObject()
        .put("days", d.days).put("quietHours", d.quietHours)
        .put("quietFrom", d.quietFrom).put("quietTo", d.quietTo)
        .put("speedLimitMbps", d.speedLimitMbps).put("shareBetweenTvs", d.shareBetweenTvs)

    /**
     * Turns an unparseable time into a JSONException, so callers fail the same way as on a missing
     * key.
     */
    private fun epochMs(iso: String): Long =
        IsoTime.parse(iso) ?: throw JSONException("bad time: $iso")

    /**
     * Keeps the untouched text in rawJson. The required "from" and "until" times, and every segment's
     * "start", "end" and "plan", must parse, or the whole bundle is rejected.
     */
    fun offline(raw: String): OfflineBundle {
        // A missing `segments` array gives an empty list, but `from` and `until` must be present.
        val o = JSONObject(raw)
        return OfflineBundle(
            version = o.optString("version"),
            fromMs = epochMs(o.getString("from")),
            untilMs = epochMs(o.getString("until")),
            segments = o.optJSONArray("segments").mapObjects {
                // Segments keep the order of the array; nothing here sorts them or checks overlap.
                OfflineSegment(
                    startMs = epochMs(it.getString("start")),
                    endMs = epochMs(it.getString("end")),
                    plan = plan(it.getJSONObject("plan")),
                )
            },
            override = o.optJSONObject("override")?.let {
                // The override's plan is required, and `expiresAt` is optional. When it is
                // present, it must parse, or the bundle fails.
                OfflineOverride(plan(it.getJSONObject("plan")), it.str("expiresAt")?.let(::epochMs))
            },
            rawJson = raw,
        )
    }

    /**
     * `type` is required; the target playlist id and name are null when absent or empty.
     */
    fun voiceAction(o: JSONObject): VoiceAction = VoiceAction(
        type = o.getString("type"),
        playlistId = o.str("playlistId"),
        name = o.str("name"),
    )

    /**
     * code and question are required, and `kind` defaults to "poll". `counts` is read as ints, so
     * a non-numeric count fails the parse.
     */
    fun gameResults(o: JSONObject): GameResults = GameResults(
        code = o.getString("code"),
        kind = o.optString("kind", "poll"),
        question = o.getString("question"),
        options = o.optJSONArray("options").strings(),
        counts = o.optJSONArray("counts").ints(),
        total = o.optInt("total"),
        open = o.optBoolean("open"),
        correct = if (o.has("correct") && !o.isNull("correct")) o.getInt("correct") else null,
        requests = o.optJSONArray("requests").mapObjects {
            // Each request needs `text`. A missing count means 1.
            it.getString("text") to it.optInt("count", 1)
        },
        handsUp = o.optBoolean("handsUp"),
        hands = o.optInt("hands"),
        rounds = o.optJSONArray("rounds").mapObjects {
            // Pose round fields fall back to an empty string and zeros.
            PoseRound(
                pose = it.optString("pose"),
                matched = it.optInt("matched"),
                people = it.optInt("people"),
            )
        },
    )

    /**
     * `id` is required. The display fields fall back to empty strings.
     */
    fun pose(o: JSONObject): PoseInfo = PoseInfo(
        id = o.getString("id"),
        name = o.optString("name"),
        emoji = o.optString("emoji"),
        hint = o.optString("hint"),
    )

    /**
     * Every key falls back to an empty string, so an audit row never fails to parse.
     */
    fun audit(o: JSONObject): AuditEntry = AuditEntry(
        at = o.optString("at"),
        actor = o.optString("actor"),
        action = o.optString("action"),
        target = o.optString("target"),
        ip = o.optString("ip"),
    )

    /**
     * id and kind are required. `status` defaults to "approved" and `source` to "upload".
     */
    fun media(o: JSONObject): MediaAsset = MediaAsset(
        id = o.getString("id"),
        kind = o.getString("kind"),
        title = o.optString("title"),
        status = o.optString("status", "approved"),
        source = o.optString("source", "upload"),
        url = o.str("url"),
        sizeBytes = o.optLong("sizeBytes"),
        language = o.str("language"),
        text = o.str("text"),
        bgColor = o.str("bgColor"),
        textColor = o.str("textColor"),
        eventId = o.str("eventId"),
        uploadedBy = o.str("uploadedBy"),
        minSec = o.optInt("minSec"),
        maxSec = o.optInt("maxSec"),
        processing = o.str("processing"),
        smallestCopyBytes = o.optJSONArray("renditions").mapObjects { it.optLong("sizeBytes") }
            .filter { s -> s > 0 }.minOrNull() ?: 0L,
        sample = o.optBoolean("sample"),
        createdAt = o.str("createdAt"),
        expiresAt = o.str("expiresAt"),
        expired = o.optBoolean("expired"),
        shows = if (o.has("shows")) o.optInt("shows") else null,
        sha256 = o.str("sha256"),
        uploadedByUserId = o.str("uploadedByUserId"),
        playedOn = o.optJSONArray("playedOn").mapObjects {
            // A play record with missing fields keeps empty strings.
            ScreenPlay(deviceId = it.optString("deviceId"), lastAt = it.optString("lastAt"))
        },
        thumbUrl = o.str("thumbUrl"),
        previewUrl = o.str("previewUrl"),
        copies = o.optJSONArray("renditions").mapObjects {
            // Reads the same "renditions" array again, this time keeping every copy, including
            // sizes of 0.
            MediaCopy(
                name = it.optString("name"),
                codec = it.optString("codec"),
                width = it.optInt("width"),
                height = it.optInt("height"),
                sizeBytes = it.optLong("sizeBytes"),
            )
        },
        screens = o.optJSONArray("screens").mapObjects {
            // `copy` defaults to "original" when a screen entry does not say which rendition it
            // holds.
            ScreenCopy(
                deviceId = it.optString("deviceId"),
                name = it.optString("name"),
                copy = it.optString("copy", "original"),
                sizeBytes = it.optLong("sizeBytes"),
            )
        },
        width = o.optInt("width"),
        height = o.optInt("height"),
        durationMs = o.optLong("durationMs"),
        processingError = o.str("processingError"),
    )

    /**
     * `screen` is required and parsed as a full device, so it fails wherever `device` would.
     */
    fun loop(o: JSONObject): TvLoop = TvLoop(
        screen = device(o.getJSONObject("screen")),
        loopId = o.str("loopId"),
        items = o.optJSONArray("items").mapObjects {
            // Each entry is read both as a playlist item and, when present, as full media.
            // `showSec` is 0 when absent.
            LoopEntry(
                item = playlistItem(it),
                media = it.optJSONObject("media")?.let(::media),
                showSec = it.optInt("showSec"),
            )
        },
        cycleSec = o.optInt("cycleSec"),
        default = o.optJSONObject("default")?.let {
            // The default's kind falls back to "none" and its `items` count to 0.
            LoopDefault(
                kind = it.optString("kind", "none"),
                playlistId = it.str("playlistId"),
                name = it.optString("name"),
                sample = it.optBoolean("sample"),
                items = it.optInt("items"),
            )
        },
        needsChoice = o.optBoolean("needsChoice"),
        playing = o.optJSONObject("playing")?.let {
            // A missing "playing" object still gives a LoopPlaying with source "none", so it is
            // never null.
            LoopPlaying(
                source = it.optString("source", "none"),
                name = it.optString("name"),
                until = it.str("until"),
            )
        } ?: LoopPlaying(source = "none"),
    )

    /**
     * All fields are optional: ids null and duration 0.
     */
    fun playlistItem(o: JSONObject): PlaylistItem = PlaylistItem(
        mediaId = o.str("mediaId"),
        gameId = o.str("gameId"),
        durationSec = o.optInt("durationSec"),
    )

    /**
     * id and name are required; each item goes through `playlistItem`.
     */
    fun playlist(o: JSONObject): Playlist = Playlist(
        id = o.getString("id"),
        name = o.getString("name"),
        items = o.optJSONArray("items").mapObjects(::playlistItem),
        durationSec = o.optInt("durationSec"),
        eventId = o.str("eventId"),
        sample = o.optBoolean("sample"),
        screenId = o.str("screenId"),
    )

    /**
     * id and name are required; a missing `deviceIds` array gives an empty list.
     */
    fun group(o: JSONObject): ScreenGroup = ScreenGroup(
        id = o.getString("id"),
        name = o.getString("name"),
        deviceIds = o.optJSONArray("deviceIds").strings(),
    )

    /**
     * id, name and playlistId are required. `days` is read as ints, and `start` and `end` fall
     * back to empty strings.
     */
    fun schedule(o: JSONObject): ScheduleEntry = ScheduleEntry(
        id = o.getString("id"),
        name = o.getString("name"),
        playlistId = o.getString("playlistId"),
        deviceId = o.str("deviceId"),
        groupId = o.str("groupId"),
        days = o.optJSONArray("days").ints(),
        start = o.optString("start"),
        end = o.optString("end"),
        startDate = o.str("startDate"),
        endDate = o.str("endDate"),
        priority = o.optInt("priority"),
        activeNow = o.optBoolean("activeNow"),
        startsAt = o.str("startsAt"),
        endsAt = o.str("endsAt"),
        eventId = o.str("eventId"),
    )

    /**
     * `timezone` defaults to "UTC". Each segment needs `start` and `end`, and its `source`
     * defaults to "none".
     */
    fun timeline(o: JSONObject): Timeline = Timeline(
        deviceId = o.optString("deviceId"),
        date = o.optString("date"),
        timezone = o.optString("timezone", "UTC"),
        segments = o.optJSONArray("segments").mapObjects {
            TimelineSegment(
                start = it.getString("start"),
                end = it.getString("end"),
                source = it.optString("source", "none"),
                sourceId = it.str("sourceId"),
                name = it.str("name"),
                eventId = it.str("eventId"),
            )
        },
    )

    /**
     * id, name, startsAt and endsAt are required, and `kind` defaults to "other".
     */
    fun event(o: JSONObject): VenueEvent = VenueEvent(
        id = o.getString("id"),
        name = o.getString("name"),
        kind = o.optString("kind", "other"),
        startsAt = o.getString("startsAt"),
        endsAt = o.getString("endsAt"),
        playlistId = o.optString("playlistId"),
        uploadUrl = o.optString("uploadUrl"),
        moderateUploads = o.optBoolean("moderateUploads"),
        screens = o.optJSONArray("screens").mapObjects {
            // Each event screen needs a `deviceId`.
            EventScreen(
                deviceId = it.getString("deviceId"),
                name = it.optString("name"),
                status = it.optString("status"),
                startsAt = it.str("startsAt"),
                endsAt = it.str("endsAt"),
            )
        },
        guestLinks = o.optJSONArray("guestLinks").mapObjects(::guestLink),
        pendingUploads = o.optInt("pendingUploads"),
        expiredUploads = o.optInt("expiredUploads"),
        liveNow = o.optBoolean("liveNow"),
        archived = o.optBoolean("archived"),
        deletesAt = o.str("deletesAt"),
    )

    /**
     * token and url are required; label and expiry fall back to empty strings.
     */
    fun guestLink(o: JSONObject): GuestLink = GuestLink(
        token = o.getString("token"),
        url = o.getString("url"),
        label = o.optString("label"),
        expiresAt = o.optString("expiresAt"),
    )

    fun aiJob(o: JSONObject): AiJob {
        // A missing "request" object becomes an empty one, so prompt and template read as empty
        // strings.
        val req = o.optJSONObject("request") ?: JSONObject()
        return AiJob(
            id = o.getString("id"),
            prompt = req.optString("prompt"),
            template = req.optString("template"),
            status = o.getString("status"),
            error = o.str("error"),
            mediaId = o.str("mediaId"),
        )
    }

    fun analytics(o: JSONObject): AnalyticsSummary {
        // `summary` is required; the totals and per-media and per-day lists come from it, while
        // the screen counts come from the top level.
        val summary = o.getJSONObject("summary")
        // A missing title map becomes an empty object, so every lookup falls back to the id.
        val titles = o.optJSONObject("mediaTitles") ?: JSONObject()
        return AnalyticsSummary(
            days = o.optInt("days", 7),
            totalPlays = summary.optInt("totalPlays"),
            totalSec = summary.optLong("totalSec"),
            screens = o.optInt("screens"),
            screensOnline = o.optInt("screensOnline"),
            topMedia = summary.optJSONArray("byMedia").mapObjects {
                val id = it.getString("mediaId")
                // Pairs each stat with its title, or with the media id when the title map has no
                // entry for it.
                titles.optString(id, id) to MediaStat(
                    mediaId = id,
                    plays = it.optInt("plays"),
                    totalSec = it.optLong("totalSec"),
                    screens = it.optInt("screens"),
                    countedPlays = it.optInt("countedPlays"),
                    viewers = it.optInt("viewers"),
                    avgViewers = it.optDouble("avgViewers", 0.0),
                )
            },
            playsByDay = summary.optJSONArray("byDay").mapObjects {
                // Each day entry needs a `date`; a missing count gives 0.
                it.getString("date") to it.optInt("plays")
            },
            totalViewers = summary.optInt("totalViewers"),
        )
    }

    /**
     * id, joinUrl and the nested results are required. `playSec` defaults to 30.
     */
    fun game(o: JSONObject): GameSession = GameSession(
        id = o.getString("id"),
        joinUrl = o.getString("joinUrl"),
        results = gameResults(o.getJSONObject("results")),
        eventId = o.str("eventId"),
        playSec = o.optInt("playSec", 30),
    )

    /**
     * Null ids are left out, and `durationSec` is written only when positive; `playlistItem` reads
     * both back the same way.
     */
    fun itemsJson(items: List<PlaylistItem>): JSONArray = JSONArray().apply {
        items.forEach { put(JSONObject().apply {
            it.mediaId?.let { v -> put("mediaId", v) }
            it.gameId?.let { v -> put("gameId", v) }
            if (it.durationSec > 0) put("durationSec", it.durationSec)
        }) }
    }

    /**
     * The entry's id is not written. Name, playlist, priority and any device, group or event ids
     * are always included when set.
     */
    fun scheduleJson(e: ScheduleEntry): JSONObject = JSONObject().apply {
        put("name", e.name); put("playlistId", e.playlistId)
        e.deviceId?.let { put("deviceId", it) }; e.groupId?.let { put("groupId", it) }
        // A one-off entry sends only `startsAt` and `endsAt`. A recurring one sends days, the
        // daily start and end, and any date bounds instead.
        if (e.oneOff) {
            put("startsAt", e.startsAt); put("endsAt", e.endsAt)
        } else {
            put("days", JSONArray(e.days)); put("start", e.start); put("end", e.end)
            e.startDate?.let { put("startDate", it) }; e.endDate?.let { put("endDate", it) }
        }
        e.eventId?.let { put("eventId", it) }
        put("priority", e.priority)
    }
}
