/*
 * Serves a real LocalHttpServer on loopback and drives it with LocalClient or a hand-written TLS
 * request. It checks that signed requests reach the handler, and that stale, replayed, tampered or
 * wrongly pinned ones are refused. Each test gets a fresh server from start, and stop closes it.
 * The handler records every request it serves in seen, so an empty seen shows that a refusal came
 * before the handler ran.
 */
package com.renvevia.shared

import java.io.File
import java.nio.file.Files
import javax.net.ssl.SSLSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The phone's LocalClient against the screen's LocalHttpServer, over TLS pinned by fingerprint. */
class LocalLanTest {
    /**
     * The client signs with this key, and the verifier below accepts only this one.
     */
    private val key = LocalKey(key = "venue-key-1", venue = "v1")
    private val identity = LocalTls.Identity.create("Bar TV")
    private val seen = mutableListOf<LocalRequest>()
    private lateinit var server: LocalHttpServer
    private var port = 0

    @Before
    fun start() {
        // The verifier is given the only accepted key and the wall clock. staleTimeIsRefused
        // relies on that clock to judge how old a signature is.
        val verifier = LocalVerifier({ listOf(key.key) }, System::currentTimeMillis)
        server = LocalHttpServer(Files.createTempDirectory("lan").toFile(), verifier::check, tls = identity) { req ->
            seen += req
            // The handler echoes the request's text field, so a test can see what actually reached
            // it.
            LocalResponse(200, JSONObject().put("name", "Bar TV").put("echo", req.json?.optString("text")))
        }
        port = server.start(0, 1)
    }

    @After
    fun stop() = server.stop()

    /**
     * The now parameter lets a test sign with a skewed clock while the server keeps the real one.
     */
    private fun client(now: () -> Long = System::currentTimeMillis) =
        LocalClient("127.0.0.1", port, { key }, "phone@venue", now = now, pin = identity.fingerprint)

    @Test
    fun signedRequestIsServed() {
        assertEquals("Bar TV", client().status().getString("name"))
        val shown = client().showText("Happy hour", "#FF0000", 5)
        assertEquals("Happy hour", shown.getString("echo"))
        assertEquals("phone@venue", seen.last().by)
        assertEquals(key.key, seen.last().key)
    }

    @Test
    fun staleTimeIsRefused() {
        // Signs with a clock ten minutes behind. The test expects a 401 whose message mentions the
        // clock, and nothing recorded in seen.
        val e = runCatching { client { System.currentTimeMillis() - 10 * 60_000L }.status() }.exceptionOrNull()
        assertTrue(e is ApiException && e.statusCode == 401 && e.message!!.contains("clock"))
        assertTrue(seen.isEmpty())
    }

    @Test
    fun capturedRequestStaysRefusedAfterManyOthers() {
        val verifier = LocalVerifier({ listOf(key.key) }, System::currentTimeMillis)
        // Builds headers for an empty-body GET straight from LocalProtocol. Header names are
        // lower-cased before check sees them.
        fun signed() = LocalProtocol.signedHeaders(key.key, "GET", "/local/v1/status", "x", System.currentTimeMillis(), LocalProtocol.sha256Hex(ByteArray(0)))
            .mapKeys { it.key.lowercase() }
        val captured = signed()
        assertTrue(verifier.check("GET", "/local/v1/status", captured) is LocalVerifier.Result.Ok)
        // The captured headers pass their first check. After 600 newer signed requests have been
        // checked, the same headers must still be denied as a replay.
        repeat(600) { verifier.check("GET", "/local/v1/status", signed()) }
        assertEquals(LocalVerifier.Result.Denied("replayed request"), verifier.check("GET", "/local/v1/status", captured))
    }

    @Test
    fun tamperedBodyIsRefused() {
        val signed = """{"kind":"text","text":"hello"}""".toByteArray()
        val sent = """{"kind":"text","text":"HACKED"}""".toByteArray()
        // The signature covers the hash of the first body while the second body is sent, so only
        // the body hash disagrees.
        val headers = LocalProtocol.signedHeaders(key.key, "POST", "/local/v1/show", "x", System.currentTimeMillis(), LocalProtocol.sha256Hex(signed))
        // Writes the HTTP request by hand over a TLS socket pinned to the server's fingerprint, so
        // the mismatched body can be sent.
        val socket = LocalTls.clientContext(LocalTls.PinningTrustManager(identity.fingerprint)).socketFactory
            .createSocket("127.0.0.1", port) as SSLSocket
        val reply = socket.use {
            val head = StringBuilder("POST /local/v1/show HTTP/1.1\r\nHost: x\r\nContent-Type: application/json\r\n")
            headers.forEach { (n, v) -> head.append("$n: $v\r\n") }
            // Connection: close lets readBytes return once the server closes the socket after its
            // reply.
            head.append("Content-Length: ${sent.size}\r\nConnection: close\r\n\r\n")
            it.outputStream.write(head.toString().toByteArray() + sent)
            it.inputStream.readBytes().toString(Charsets.UTF_8)
        }
        assertTrue(reply, reply.startsWith("HTTP/1.1 401") && reply.contains("doesn't match"))
        assertTrue(seen.isEmpty())
    }

    @Test
    fun otherCertificateIsRefused() {
        // Pinned to a freshly made certificate that the server doesn't use. The key supplier gives
        // null because no key exists yet. The test expects an ApiException carrying -4.
        val stranger = LocalClient("127.0.0.1", port, { null }, "phone", pin = LocalTls.Identity.create("Other").fingerprint)
        val e = runCatching { stranger.pair("123456", null) }.exceptionOrNull()
        assertTrue(e.toString(), e is ApiException && e.statusCode == -4)
    }
}
