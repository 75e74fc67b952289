/*
 * Reads an offline playlist from JSON, rejecting any that break its shape or size rules, and
 * writes it back out. parse reads the version and items through JsonParsing.playItem, then runs
 * check on each item and requires unique keys. json omits syncedAtMs unless it is positive, and
 * plan wraps the items in an offline PlayPlan named after the version.
 */
package com.renvevia.shared

import org.json.JSONArray
import org.json.JSONObject

/**
 * An offline playlist, read from JSON. [Companion.parse] checks its shape and size caps.
 */
data class OfflinePlaylist(
    val version: String,
    val name: String,
    val items: List<PlayItem>,
    val syncedAtMs: Long = 0,
) {
    /** Items that must be downloaded before they can play. */
    val files: List<PlayItem> get() = items.filter { it.needsDownload }

    fun json(): JSONObject = JSONObject()
        .put("version", version)
        .put("name", name)
        .put("items", JSONArray().also { array -> items.forEach { array.put(JsonParsing.playItemJson(it)) } })
        .also { if (syncedAtMs > 0) it.put("syncedAtMs", syncedAtMs) }

    /** The plan that plays this playlist. */
    fun plan() = PlayPlan("offline", name, items, "offline-$version")

    companion object {
        const val MAX_ITEMS = 200

        private val KEY = Regex("""^off_[a-z0-9_]{4,64}$""")
        private val SHA = Regex("""^[0-9a-f]{64}$""")
        private val EXT = setOf("jpg", "png", "webp", "gif", "mp4", "webm")
        private val HEX = Regex("""^#[0-9A-Fa-f]{6}$""")

        fun parse(o: JSONObject): OfflinePlaylist {
            // optString gives an empty string when the key is absent, so a missing version fails
            // the length check.
            val version = o.optString("version")
            require(version.length in 1..80) { "playlist needs a version" }

            // A missing items array yields an empty playlist, which passes every check.
            val arr = o.optJSONArray("items") ?: JSONArray()
            // The cap is enforced before any item is parsed.
            require(arr.length() <= MAX_ITEMS) { "at most $MAX_ITEMS items" }
            val items = List(arr.length()) { JsonParsing.playItem(arr.getJSONObject(it)) }

            items.forEach { it.check() }
            // Duplicates shrink the set: keys a, b, a give a set of 2 against 3 items.
            require(items.map { it.key }.toSet().size == items.size) { "item keys must be unique" }

            return OfflinePlaylist(
                version = version,
                name = o.optString("name").take(80),
                items = items,
                syncedAtMs = o.optLong("syncedAtMs"),
            )
        }

        private fun PlayItem.check() {
            require(KEY.matches(key)) { "bad item key" }
            require(durationSec in 0..3600) { "duration must be 0–3600 seconds" }

            when (kind) {
                "video", "image" -> {
                    require(SHA.matches(sha256.orEmpty())) { "photos and videos need their SHA-256" }
                    // 500 MB here is 524,288,000 bytes.
                    require(sizeBytes in 1..(500L * 1024 * 1024)) { "file size must be 1 byte to 500 MB" }
                    val name = url.orEmpty()
                    require(
                        name == "local://$key.${name.substringAfterLast('.')}"
                                && name.substringAfterLast('.') in EXT,
                    ) { "bad file name" }
                }
                "announcement" -> {
                    require(!text.isNullOrBlank() && text.length <= 2000) { "text must be 1–2000 characters" }
                    require(bgColor == null || HEX.matches(bgColor)) { "bad colour" }
                    require(textColor == null || HEX.matches(textColor)) { "bad colour" }
                }
                else -> throw IllegalArgumentException("only photos, videos and text notices")
            }
        }
    }
}
