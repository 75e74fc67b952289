package com.renvevia.shared

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The pairing QR payload: the address to reach, the pin, a display name and an optional
 * fingerprint, encoded as a `ulloo-pair:1?` URI.
 */
data class PairInvite(
    val host: String,
    val port: Int,
    val pin: String,
    val name: String,
    val fp: String? = null,
) {
    fun encode(): String =
        "ulloo-pair:1?a=" + "$host:$port".enc() + "&p=" + pin + "&n=" + name.enc() + (fp?.let { "&fp=" + it } ?: "")

    companion object {
        private val PIN = Regex("^[0-9]{6}$")
        private val FP = Regex("^[0-9a-f]{64}$")
        private val HOST = Regex("^[0-9A-Za-z.:%-]{1,253}$")

        private fun String.enc(): String = URLEncoder.encode(this, "UTF-8")

        /**
         * Parses an invite regardless of parameter order, checking the host, port, pin and
         * fingerprint shapes. Returns null on anything malformed.
         */
        fun parse(text: String?): PairInvite? {
            val t = text?.trim() ?: return null
            if (!t.startsWith("ulloo-pair:1?")) return null
            val kv = t.substringAfter('?').split('&').mapNotNull { p ->
                val s = p.split('=', limit = 2)
                if (s.size != 2) null else s[0] to runCatching { URLDecoder.decode(s[1], "UTF-8") }.getOrNull()
            }.toMap()
            val addr = kv["a"] ?: return null
            val host = addr.substringBeforeLast(':')
            val port = addr.substringAfterLast(':').toIntOrNull() ?: return null
            val pin = kv["p"] ?: return null
            if (!HOST.matches(host) || port !in 1..65535 || !PIN.matches(pin)) return null
            return PairInvite(
                host = host,
                port = port,
                pin = pin,
                // The name is capped at 80 characters.
                name = kv["n"].orEmpty().take(80),
                fp = kv["fp"]?.lowercase()?.takeIf { FP.matches(it) },
            )
        }
    }
}
