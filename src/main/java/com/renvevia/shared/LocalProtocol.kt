package com.renvevia.shared

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The signing of the venue's local API. A request carries its time, a nonce, the SHA-256 of its
 * body and an HMAC-SHA256 over all of them with the method and full path, made with a key both
 * sides hold; [LocalVerifier] checks it on the screen. A screen proves its TLS certificate with
 * [certProof] over the certificate's fingerprint and the caller's nonce.
 */
object LocalProtocol {
    private val random = SecureRandom()

    fun randomHex(bytes: Int): String = hex(ByteArray(bytes).also(random::nextBytes))

    fun sha256Hex(data: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(data))

    fun signature(key: String, method: String, path: String, time: Long, nonce: String, bodySha: String): String =
        hmac(key, listOf(method.uppercase(), path, time.toString(), nonce, bodySha.lowercase()).joinToString("\n"))

    fun certProof(key: String, fingerprint: String, nonce: String): String =
        hmac(key, listOf("cert", fingerprint.lowercase(), nonce).joinToString("\n"))

    /** The five headers of a signed request, with a fresh nonce. */
    fun signedHeaders(key: String, method: String, path: String, by: String, nowMs: Long, bodySha: String): Map<String, String> {
        val nonce = randomHex(16)
        return linkedMapOf(
            "X-Ulloo-Time" to nowMs.toString(),
            "X-Ulloo-Nonce" to nonce,
            "X-Ulloo-Sig" to signature(key, method, path, nowMs, nonce, bodySha),
            "X-Ulloo-Body-Sha256" to bodySha.lowercase(),
            "X-Ulloo-By" to by,
        )
    }

    private fun hmac(key: String, text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return hex(mac.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
