package com.renvevia.shared

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

/**
 * The LAN listener, hand-rolled over [ServerSocket].
 *
 * Not general-purpose: it reads a `Content-Length` JSON body into memory up to [maxJson],
 * or streams any other body to the handler as a temp [File] up to [maxUpload]; it does not
 * do chunked transfer at all.
 *
 * One thread accepts, a small pool serves.
 */
class LocalHttpServer(
    /** Where upload bodies stream to while the request is being handled. */
    private val tempDir: File,
    /** Decides, from the request as received, who may call and what they may do. */
    private val authorize: (method: String, path: String, headers: Map<String, String>) -> LocalVerifier.Result,
    /** Routes that skip authorization: pairing happens before the caller holds any key. */
    private val open: Set<String> = setOf("/local/v1/hello", "/local/v1/pair"),
    private val maxJson: Int = 1 shl 20,
    private val maxUpload: Long = 500L * 1024 * 1024,
    /** Serve TLS under this identity rather than plain HTTP. */
    private val tls: LocalTls.Identity? = null,
    private val handler: (LocalRequest) -> LocalResponse,
) {
    private var socket: ServerSocket? = null
    private val running = AtomicBoolean(false)
    /**
     * At most four requests are served at once; the rest wait in the queue.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(4)

    /** Tries [port] climbing a few higher if it is taken. Returns the port actually bound. */
    fun start(port: Int = 8765, tries: Int = 10): Int {
        var last: IOException? = null
        // For example, 8765 with 10 tries covers 8765 to 8774.
        for (p in port until port + tries) {
            try {
                // The factory socket is unbound, so reuseAddress can still take effect before
                // bind.
                val server = (tls?.serverContext()?.serverSocketFactory?.createServerSocket()
                    ?: ServerSocket())
                server.reuseAddress = true
                try { server.bind(InetSocketAddress(p)) } catch (e: IOException) { server.close(); throw e }
                socket = server
                running.set(true)
                // Daemon, so the accept thread does not keep the process alive.
                Thread({ acceptLoop(server) }, "ulloo-local").apply { isDaemon = true }.start()
                return server.localPort
            } catch (e: IOException) {
                last = e
            }
        }
        // With tries of zero or less, nothing was attempted.
        throw last ?: IOException("no free port")
    }

    /** Idempotent: closing the socket is what gets the accept loop unstuck. */
    fun stop() {
        running.set(false)
        runCatching { socket?.close() }
        pool.shutdownNow()
    }

    private fun acceptLoop(server: ServerSocket) {
        while (running.get()) {
            val sock = try {
                server.accept()
            } catch (e: SocketException) {
                return // stop() closed the socket
            }
            // The socket is closed after each request, matching the Connection: close header.
            pool.execute { sock.use { serve(it) } }
        }
    }

    private fun serve(sock: Socket) {
        // A client silent for 30 seconds surfaces as an IOException and gets no response.
        sock.soTimeout = 30_000
        val input = BufferedInputStream(sock.getInputStream())
        val response = try {
            handle(input)
        } catch (e: BadRequest) {
            LocalResponse.error(e.status, e.message ?: "bad request")
        } catch (e: IOException) {
            return // client gone mid-read; nothing left to answer to
        }
        val file = response.file
        if (file != null) {
            sock.soTimeout = 0 // no read timeout while the file is streamed out
            val head = "HTTP/1.1 200 OK\r\n" +
                "Content-Type: application/octet-stream\r\n" +
                "Content-Length: ${file.length()}\r\n" +
                "Connection: close\r\n\r\n"
            runCatching {
                val out = sock.getOutputStream()
                out.write(head.toByteArray(Charsets.US_ASCII))
                file.inputStream().use { it.copyTo(out, 64 * 1024) }
                out.flush()
            }
            return
        }
        val body = response.body.toString().toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 ${response.status} ${reason(response.status)}\r\n" +
            "Content-Type: application/json\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Connection: close\r\n\r\n"
        runCatching {
            val out = sock.getOutputStream()
            out.write(head.toByteArray(Charsets.US_ASCII))
            out.write(body)
            out.flush()
        }
    }

    private fun handle(input: InputStream): LocalResponse {
        val requestLine = readLine(input) ?: throw BadRequest(400, "empty request")
        // Split on single spaces, so a doubled space makes the line malformed.
        val parts = requestLine.split(" ")
        if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) {
            throw BadRequest(400, "malformed request line")
        }
        val method = parts[0].uppercase()
        // The query string is dropped before authorization and routing.
        val path = parts[1].substringBefore('?')
        // Checked before headers are read, so unknown paths get 404 without authorization.
        if (!path.startsWith("/local/v1/")) throw BadRequest(404, "not found")

        val headers = LinkedHashMap<String, String>()
        var headerBytes = 0
        while (true) {
            val line = readLine(input) ?: throw BadRequest(400, "truncated headers")
            if (line.isEmpty()) break
            // CRLF is not counted; both limits apply across all headers together.
            headerBytes += line.length
            if (headerBytes > MAX_HEADER_BYTES || headers.size > MAX_HEADERS) {
                throw BadRequest(431, "headers too large")
            }
            val colon = line.indexOf(':')
            if (colon <= 0) throw BadRequest(400, "malformed header")
            // Names are lowercased, and a repeated header keeps only its last value.
            headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }

        // No chunked framing is supported.
        if (headers["transfer-encoding"] != null) throw BadRequest(411, "send a Content-Length")
        // A missing or unparseable value counts as an empty body.
        var length = headers["content-length"]?.toLongOrNull() ?: 0L
        if (length < 0) throw BadRequest(400, "bad Content-Length")

        val by: String
        val key: String
        val signedDigest: String?
        if (path in open) {
            by = ""; key = ""; signedDigest = null
        } else {
            // Must hold BEFORE the body is read: an unauthenticated caller must not be able
            // to make us buffer megabytes.
            when (val v = authorize(method, path, headers)) {
                is LocalVerifier.Result.Denied -> return LocalResponse.error(401, v.reason)
                is LocalVerifier.Result.Ok -> { by = v.by; key = v.key; signedDigest = v.bodySha }
            }
        }

        val ct = headers["content-type"]
        // An empty body counts as JSON whatever its Content-Type, so no temp file is ever made for
        // a zero-length upload.
        val isJson = ct?.startsWith("application/json") == true || length == 0L
        val digest = MessageDigest.getInstance("SHA-256")
        var json: JSONObject? = null
        var file: File? = null
        if (isJson) {
            // Checked before toInt: maxJson is an Int, so any length that passes fits in one.
            if (length > maxJson) throw BadRequest(413, "body too large")
            val raw = readExactly(input, length.toInt())
            digest.update(raw)
            if (raw.isNotEmpty()) {
                try { json = JSONObject(String(raw, Charsets.UTF_8)) }
                catch (e: JSONException) { throw BadRequest(400, "malformed JSON") }
            }
        } else {
            if (length > maxUpload) throw BadRequest(413, "file too large")
            tempDir.mkdirs()
            val part = File.createTempFile("local-", ".part", tempDir)
            file = part
            try {
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (length > 0) {
                        // Never asks for more than the bytes still owed, so length ends at exactly
                        // zero.
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), length).toInt())
                        if (n < 0) throw IOException("body ended early")
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                        length -= n
                    }
                }
            } catch (e: IOException) {
                part.delete() // don't leave a half-written upload behind
                throw e
            }
        }

        // Lowercase hex, two digits per byte (0x0A gives "0a"), 64 characters in all; the
        // comparison below is case-sensitive.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        // Only enforced when authorization supplied a digest; open routes never do.
        if (signedDigest != null && signedDigest != hash) {
            // The handler never sees this upload, so it goes now.
            file?.delete()
            return LocalResponse.error(401, "body doesn't match its signature")
        }

        // The upload is deleted even when the handler throws.
        return try {
            handler(LocalRequest(method, path, headers, json, file, hash, by, key))
        } finally {
            file?.delete() // the handler had its chance to move it out
        }
    }

    /** Bytes until `\n`, dropping any `\r`. Null at clean end of stream. */
    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // A partial last line is still returned. ISO-8859-1 maps each byte to one char, so
            // string lengths here equal byte counts.
            if (b < 0) return if (buf.size() == 0) null else buf.toString("ISO-8859-1")
            if (b == '\n'.code) return buf.toString("ISO-8859-1")
            if (b != '\r'.code) buf.write(b)
            // Carriage returns are not counted; a line fails once it passes 8192 kept bytes.
            if (buf.size() > 8192) throw BadRequest(431, "line too long")
        }
    }

    private fun readExactly(input: InputStream, n: Int): ByteArray {
        val out = ByteArray(n)
        var read = 0
        while (read < n) {
            val got = input.read(out, read, n - read)
            if (got < 0) throw IOException("body ended early")
            read += got
        }
        return out
    }

    /**
     * Any status not listed is sent with the reason phrase "Error".
     */
    private fun reason(status: Int): String = when (status) {
        200 -> "OK"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        404 -> "Not Found"
        411 -> "Length Required"
        413 -> "Payload Too Large"
        431 -> "Request Header Fields Too Large"
        else -> "Error"
    }

    /**
     * Being an IOException, this must be caught ahead of the plain IOException clause in serve, or
     * a bad request would be dropped with no answer.
     */
    private class BadRequest(val status: Int, message: String) : IOException(message)

    private companion object {
        const val MAX_HEADERS = 50
        const val MAX_HEADER_BYTES = 16 * 1024
    }
}
