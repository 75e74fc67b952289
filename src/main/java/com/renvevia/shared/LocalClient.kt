/*
 * Every public request funnels into call, which picks the fingerprint the TLS handshake must match
 * and hands it to send for one HTTPS exchange under /local/v1. The expected fingerprint comes from
 * the per-instance pinned value, then the confirmed map shared by all instances, and otherwise
 * from a fresh proof round run by prove. On a certificate mismatch, call retries once after a new
 * proof, so each request may be sent twice. A sync runs syncBegin, then syncFile once per file,
 * then syncCommit. Failures surface as ApiException: -1 unreachable, -2 no venue key, -4 identity
 * not proven, -5 old or unreadable TLS.
 */
package com.renvevia.shared

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import org.json.JSONObject

/** The phone side of the venue's local API ([LocalProtocol]): pair with a screen's PIN,
 *  push the playlist, and run remote commands, signed with the venue's Wi-Fi key.
 *
 *  Two pinning rules, both enforced on every call:
 *  - **Self-proving identity.** With a venue key and no trusted fingerprint for this
 *    address (no pin and nothing in the session cache), a call first runs a signed `/cert`
 *    round with a fresh nonce. The screen must answer with a `proof` over its TLS-cert
 *    fingerprint and that nonce, made with the venue key (current or previous), and the
 *    proof is verified here before the call proceeds. A device that merely *relays* a
 *    genuine TV's fingerprint can't forge the proof, because it doesn't have the venue key.
 *  - **Pin + reconnect mismatch.** Later calls use the pinned fingerprint, else the
 *    in-session cache ([confirmed], keyed by `host:port`), as the expected fingerprint
 *    instead of re-running the proof. A newly learned fingerprint is reported via [onPin].
 *    If the handshake sees a different certificate, the proof is run again; with no venue
 *    key (guests) there's nothing to prove against, so the call throws [ApiException]
 *    asking to pair the screen again.
 *
 *  [key] is a *supplier*, re-read on **every** call — never a value captured once — so a
 *  rotated venue key is picked up without rebuilding the client.
 *
 *  Throws [ApiException] on any transport or server error. */
class LocalClient(
    private val host: String,
    private val port: Int,
    private val key: () -> LocalKey?,
    /** This device's id, sent with the pairing request and in the signed headers. */
    private val by: String,
    private val now: () -> Long = System::currentTimeMillis,
    /** Call the `/local/v1/guest/` prefix for signed requests instead. */
    private val guest: Boolean = false,
    /** TLS cert pin: a previously-stored fingerprint to verify from the start, or null to
     *  rely on the session cache ([confirmed]) and the proof — see the class KDoc's two
     *  pinning rules. Ignored unless it is 64 hex digits. */
    pin: String? = null,
    /** Called with a fingerprint whenever one is learned that isn't already pinned and
     *  cached — for the caller to persist. */
    private val onPin: (String) -> Unit = {}
) {
    private val base get() = "https://${if (':' in host) "[$host]" else host}:$port"
    // Left unbracketed because it only keys the confirmed map, so the same host on another port
    // gets its own entry.
    private val address get() = "$host:$port"

    /** The screen's currently-trusted fingerprint: the pinned one, else whatever this
     *  session has confirmed for this address. */
    val fingerprint: String? get() = pinned ?: confirmed[address]

    // Unsigned, but call still chooses an expected fingerprint first, so a client holding a venue
    // key with nothing trusted yet runs the proof round before the hello request.
    fun hello() = call("GET", "/hello", signed = false)

    // Unsigned, so the guest prefix never applies. A client with no key and no pin learns the
    // certificate it saw when the reply is 2xx.
    fun pair(pin: String, screenName: String?): JSONObject =
        call("POST", "/pair", JSONObject().put("pin", pin).put("phone", by)
            .apply { if (screenName != null) put("name", screenName) }, signed = false)

    /** Open a sync batch for [playlist]; the files follow via [syncFile] and the batch is
     *  finished with [syncCommit]. */
    fun syncBegin(playlist: JSONObject): JSONObject = call("POST", "/sync/begin", playlist)

    /** Stream one playlist file to the TV, declared by its [sha256] (also the signed content
     *  hash). [open] is invoked on every attempt — a retry after a certificate change
     *  re-sends from the start. */
    fun syncFile(mime: String, length: Long, sha256: String, open: () -> InputStream): JSONObject =
        call("POST", "/sync/file", extra = mapOf("Content-Type" to mime), stream = Triple(length, sha256, open))

    /** Commit the synced batch as [version]. */
    fun syncCommit(version: String): JSONObject =
        call("POST", "/sync/commit", JSONObject().put("version", version))

    fun unpair(): JSONObject = call("POST", "/unpair", JSONObject())

    // Signed GET with no body, so its content hash is the hash of zero bytes.
    fun status(): JSONObject = call("GET", "/status")

    /** Tell the screen to stop playing content. */
    fun stop(): JSONObject = call("POST", "/stop", JSONObject())

    // Remote playback command: a signed POST to `/command` carrying its `type`.
    fun command(type: String) = call("POST", "/command", JSONObject().put("type", type))

    /** GET `/file/{sha256}` into [dest] (streamed, never buffered in RAM). Returns `false`
     *  on a 404 so the caller can try elsewhere; any other error still throws
     *  [ApiException]. */
    fun fetchFile(sha256: String, dest: File): Boolean =
        try { call("GET", "/file/${sha256.lowercase()}", saveTo = dest); true }
        catch (e: ApiException) { if (e.statusCode == 404) false else throw e }

    /** Queue a text item on the TV for [minutes]. */
    fun showText(text: String, bgColor: String?, minutes: Int, language: String? = null): JSONObject =
        call("POST", "/show",
            JSONObject().put("kind", "text").put("text", text).put("minutes", minutes)
                .apply { bgColor?.let { put("bgColor", it) } }
                .apply { language?.let { put("language", it) } })

    /** Queue an image/video post file (bytes streamed from [length]/[open]) on the TV. */
    fun showFile(kind: String, title: String, mime: String, minutes: Int,
                 length: Long, sha256: String, open: () -> InputStream): JSONObject =
        call("POST", "/show",
            extra = mapOf("Content-Type" to mime, "X-Ulloo-Kind" to kind,
                "X-Ulloo-Minutes" to minutes.toString(),
                "X-Ulloo-Title" to URLEncoder.encode(title.take(120), "UTF-8")),
            stream = Triple(length, sha256, open))

    // Uppercase input is lowercased before the check, so 64 uppercase hex digits are accepted. 63
    // digits, or any non-hex character, leaves it null.
    @Volatile private var pinned: String? = pin?.lowercase()?.takeIf { FP.matches(it) }

    private fun call(
        method: String,
        sub: String,
        json: JSONObject? = null,
        signed: Boolean = true,
        extra: Map<String, String> = emptyMap(),
        stream: Triple<Long, String, () -> InputStream>? = null,
        saveTo: File? = null
    ): JSONObject {
        // A guest holds no venue key to prove possession against, so only the stored pin applies.
        val expected = when {
            // key() is read here and again in send and prove, so a key rotated between these reads
            // is seen by the later steps.
            key() == null -> pinned                       // no venue key to prove against
            else          -> fingerprint ?: prove()       // self-proving: learn after proof
        }
        // Expected can be null here, for a keyless client with no pin. In that case send checks no
        // fingerprint and learns one only on an unsigned 2xx.
        try { return send(method, sub, json, signed, extra, stream, expected, saveTo = saveTo) }
        catch (e: PinMismatch) {
            // PinMismatch arises only when the trust manager reports a mismatch against an
            // expected fingerprint.
            if (key() == null) throw ApiException(-4, "This screen's identity has changed. Pair it again.")   // unprovable + changed → re-pair
            // A second and final attempt: prove replaces the pinned and cached fingerprint first.
            // The JSON body is re-serialised and a stream's open is called again, so uploads
            // restart from byte zero.
            return send(method, sub, json, signed, extra, stream, prove(), saveTo = saveTo)
        }
    }

    /** Signed `/cert` round, then a proof-of-possession check closing the substitution
     *  attack (see class KDoc). Throws [ApiException]/-2 with no venue key on hand, -5 for a
     *  TV that predates the `/cert` endpoint, or -4 when the certificate can't be read or the
     *  proof doesn't verify against the fingerprint the TV presented. */
    private fun prove(): String {
        // Only the key's presence is needed here; the proof is checked against both key.key and
        // previousKey below.
        val lk = key() ?: throw ApiException(-2, NO_KEY)
        // A new nonce each round means the proof returned below must have been made for this
        // round.
        val nonce = LocalProtocol.randomHex(16)
        // No fingerprint is expected for this one round; the signed proof in the body is what
        // establishes trust in the certificate seen.
        val grab = LocalTls.PinningTrustManager(null)
        // Passing grab as the trust manager lets the certificate be read after the exchange.
        // Because the call is signed, send never learns from it.
        val body = try {
            send("POST", "/cert", JSONObject().put("c", nonce), true, emptyMap(), null, null, grab)
        } catch (e: ApiException) {
            // A TV lacking the /cert route answers 404, which is reported as -5 rather than as a
            // plain server error.
            if (e.statusCode == 404) throw ApiException(-5, OLD_TV, e)   // pre-/cert TV
            throw e
        }
        // With no certificate captured, there is nothing to compare the proof against.
        val seen = grab.seen ?: throw ApiException(-4, "couldn't check the screen's certificate")
        // previousKey is skipped when null by listOfNotNull. isEqual compares in constant time. A
        // missing proof becomes an empty string and matches nothing.
        val valid = listOfNotNull(lk.key, lk.previousKey).any { k ->
            MessageDigest.isEqual(LocalProtocol.certProof(k, seen, nonce).toByteArray(),
                body.optString("proof").lowercase().toByteArray())
        }
        // The client's pinned value and the session cache stay unchanged when the proof fails.
        if (!valid) throw ApiException(-4, "This device isn't the screen it claims to be (its certificate wasn't proven). Check you're on the venue's Wi-Fi.")
        // Learned before returning so later calls use the cache or pin instead of another proof.
        learn(seen)
        return seen
    }

    /** Pin [fp], cache it for this address and report it via [onPin], unless both already hold it. */
    private fun learn(fp: String) {
        // If pinned matches but the cache was cleared by forgetConfirmed, both are rewritten and
        // onPin fires again.
        if (fp == pinned && confirmed[address] == fp) return
        pinned = fp; confirmed[address] = fp
        onPin(fp)
    }

    /** One HTTPS exchange. A request body ([stream] or [json]) is Content-Length-framed, and a
     *  signed request carries the hash of its content bytes. */
    private fun send(
        method: String,
        sub: String,
        json: JSONObject?,
        signed: Boolean,
        extra: Map<String, String>,
        stream: Triple<Long, String, () -> InputStream>?,
        expected: String?,
        tm: LocalTls.PinningTrustManager = LocalTls.PinningTrustManager(expected),
        saveTo: File? = null
    ): JSONObject {
        // Signed guest "/status" becomes "/local/v1/guest/status"; unsigned "/pair" stays
        // "/local/v1/pair". The signature covers this full path.
        val path = "/local/v1" + (if (guest && signed) "/guest" else "") + sub
        // Serialised once, so the hash signed below covers exactly the bytes written to the
        // connection.
        val body = json?.toString()?.toByteArray() // single, replayable content
        val conn = (URL(base + path).openConnection() as HttpsURLConnection)
        try {
            // Each exchange uses its own trust manager, so seen and mismatch describe only this
            // connection.
            conn.sslSocketFactory = LocalTls.clientContext(tm).socketFactory
            conn.setHostnameVerifier { _, _ -> true } // host is cert-pinned, not name-checked
            conn.requestMethod = method
            // A 3 s connect timeout; the read timeout is 8 s, or 120 s for streamed uploads and
            // downloads.
            conn.connectTimeout = 3000
            // Streamed uploads and file downloads get a longer read timeout.
            conn.readTimeout = if (stream != null || saveTo != null) 120000 else 8000
            // The key is re-read at send time, so signing uses the key current for this exchange.
            if (signed) {
                val k = key() ?: throw ApiException(-2, NO_KEY)
                // For streams, the caller-declared sha256 is signed as given; the streamed bytes
                // are not hashed here. A body-less request signs the hash of zero bytes.
                val contentHash = stream?.second ?: LocalProtocol.sha256Hex(body ?: ByteArray(0))
                LocalProtocol.signedHeaders(k.key, method, path, by, now(), contentHash)
                    .forEach { (n, v) -> conn.setRequestProperty(n, v) }
            }
            extra.forEach { (n, v) -> conn.setRequestProperty(n, v) }
            // The header is added only when ClientId.header is non-empty.
            ClientId.header.takeIf { it.isNotEmpty() }?.let { conn.setRequestProperty(ClientId.HEADER, it) }
            when {
                stream != null -> {
                    conn.doOutput = true
                    // Fixed-length mode needs stream.first to equal the number of bytes open()
                    // yields.
                    conn.setFixedLengthStreamingMode(stream.first)
                    conn.outputStream.use { out -> stream.third().use { it.copyTo(out, 64 * 1024) } }
                }
                body != null -> {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.setFixedLengthStreamingMode(body.size)
                    conn.outputStream.use { it.write(body) }
                }
            }
            // The exchange completes here at the latest; a handshake failure may already have
            // thrown while the output stream was opened.
            val code = conn.responseCode
            // An unsigned call that succeeds with nothing expected trusts the certificate it saw.
            if (expected == null && !signed && code in 200..299) tm.seen?.let { learn(it) }
            // Only a 200 is saved to disk; a 404 falls through to the ApiException that fetchFile
            // turns into false.
            if (saveTo != null && code == 200) {     // binary file download
                conn.inputStream.use { ins -> saveTo.outputStream().use { out -> ins.copyTo(out, 64 * 1024) } }
                return JSONObject()
            }
            // errorStream can be null, which becomes an empty body.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // A body that isn't JSON becomes an empty object, so a 500 with an HTML page reports
            // "the screen refused (500)".
            val obj = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (code !in 200..299) {
                throw ApiException(code, obj.optString("error").ifBlank { "the screen refused ($code)" })
            }
            return obj
        } catch (e: ApiException) {
            // Rethrown as is, so it keeps its status code rather than being remapped by the
            // IOException branch below.
            throw e
        } catch (e: IOException) {
            // A pinned fingerprint that doesn't match fails the handshake; [call] handles that.
            if (tm.mismatch) throw PinMismatch()
            // Any other TLS failure is reported as a screen that needs updating.
            if (e is SSLException)
                // The SSLException is kept as the cause for diagnosis.
                throw ApiException(-5, OLD_TV, e)
            // -1 marks a transport failure, distinct from any HTTP status.
            throw ApiException(-1, "couldn't reach the screen on this Wi-Fi: ${e.message}", e)
        } finally { conn.disconnect() }
    }

    // Shared by every LocalClient in the process.
    companion object {
        private const val NO_KEY = "This phone doesn't have the venue's Wi-Fi key yet. Open the app once while online."
        private const val OLD_TV = "Couldn't make a secure connection to the screen. Update UllooTV on it to the latest version."
        /**
         * Exactly 64 lowercase hex characters, anchored at both ends.
         */
        private val FP = Regex("^[0-9a-f]{64}$")
        /** Fingerprints confirmed this app session, keyed by `host:port`. */
        private val confirmed = ConcurrentHashMap<String, String>()

        /**
         * Clears confirmations for every address; each instance's pinned value is kept.
         */
        fun forgetConfirmed() { confirmed.clear() }
    }

    // Private and used only to signal a certificate change from send back to call; it never
    // reaches callers as itself.
    private class PinMismatch : IOException("certificate changed")
}
