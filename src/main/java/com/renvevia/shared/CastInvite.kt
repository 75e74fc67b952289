package com.renvevia.shared

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Invite for casting to a TV: host, port, key, display name and an optional fingerprint,
 * encoded as a `demo-cast:1?` query string.
 */
data class CastInvite(val host: String, val port: Int, val key: String, val name: String, val fp: String? = null) {
    @Throws(UnsupportedEncodingException::class)
    fun encode(): String =
        "demo-cast:1?a=${enc("$host:$port")}&k=$key&n=${enc(name)}${fp?.let { "&fp=$it" } ?: ""}"

    companion object {
        private val HOST = Regex("^[0-9A-Za-z.:%-]{1,253}$")
        private val KEY = Regex("^[0-9a-f]{16,128}$")
        // Splits the query by hand and URL-decodes each value; undecodable values become null.
        fun parse(text: String?): CastInvite? {
            val t = text?.trim() ?: return null
            if (!t.startsWith("demo-cast:1?")) return null
            val q = t.substringAfter('?').split('&')
                .mapNotNull { p -> p.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to runCatching { URLDecoder.decode(it[1], "UTF-8") }.getOrNull() } }
                .toMap()
            val authority = q["a"] ?: return null
            val host = authority.substringBeforeLast(':')
            val port = authority.substringAfterLast(':').toIntOrNull() ?: return null
            val key = q["k"]?.lowercase() ?: return null
            if (!HOST.matches(host) || port !in 1..65535 || !KEY.matches(key)) return null
            // fp is optional; it is lowercased and dropped when it doesn't match the key pattern.
            val fp = q["fp"]?.lowercase()?.takeIf { KEY.matches(it) }
            return CastInvite(host, port, key, (q["n"] ?: "").take(80), fp)
        }
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    }
}
