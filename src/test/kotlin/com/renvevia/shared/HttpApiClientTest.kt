/*
 * Checks HttpApiClient against a backend started when the test instance is built and stopped after
 * each test; JUnit builds a new instance per test, so accounts and devices never carry over. The
 * tests follow real call sequences: sign up, sign in and read back; upload, then fetch the bytes
 * from the served URL; start, claim and poll a pairing; and refused requests mapped to
 * ApiException flags. failure() runs a block that must throw ApiException and returns the
 * exception, so a success turns into an AssertionError.
 */
package com.renvevia.shared

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.BackendStandIn

/** The app's backend client against the backend stand-in. */
class HttpApiClientTest {
    private val backend = BackendStandIn()
    private val api = HttpApiClient(backend.start())

    @After
    fun stop() = backend.stop()

    /**
     * The AssertionError is not an ApiException, so it escapes the catch and fails the test.
     */
    private suspend fun failure(block: suspend () -> Unit): ApiException =
        try { block(); throw AssertionError("expected a failure") } catch (e: ApiException) { e }

    @Test
    fun signUpThenSignInThenMe() = runBlocking {
        val made = api.signUp("Harbour Bar", "owner@harbour.example", "long-secret", timezone = "Europe/Lisbon")
        assertEquals("admin", made.role)
        val auth = api.login("owner@harbour.example", "long-secret")
        val me = api.me(auth.token)
        assertEquals("owner@harbour.example", me.user.email)
        assertEquals("Harbour Bar", me.account.name)
        assertEquals("Europe/Lisbon", me.account.timezone)
        // A new account reports setup pending until setupVenue is called for it.
        assertTrue(me.setupPending)
        api.setupVenue(auth.token, "Harbour Bar", "bar", "Europe/Lisbon")
        assertFalse(api.me(auth.token).setupPending)
    }

    @Test
    fun uploadedMediaIsListedAndServed() = runBlocking {
        val token = api.signUp("Venue", "a@venue.example", "long-secret").token
        // Each byte is its index times 31 cut to eight bits, e.g. index 9 gives 279, which wraps
        // to 23, so the content is not uniform and a mix-up shows.
        val bytes = ByteArray(200_000) { (it * 31).toByte() }
        var sent = 0L
        val asset = api.uploadMedia(token, "party.jpg", "image/jpeg", "Party", onProgress = { sent = it }) { bytes.inputStream() }
        // Progress must report at least the full length once the upload returns.
        assertTrue(sent >= bytes.size)
        assertEquals(listOf(asset.id), api.listMedia(token, "approved", "all").map { it.id })
        val again = api.getMedia(token, asset.id)
        assertEquals("image", again.kind)
        // The stored hash must equal the local SHA-256 of the same bytes, the served URL must
        // return them unchanged, and the fingerprint lookup must find this one asset.
        assertEquals(LocalProtocol.sha256Hex(bytes), again.sha256)
        assertArrayEquals(bytes, java.net.URL(again.url).readBytes())
        assertEquals(listOf(asset.id), api.mediaByFingerprint(token, LocalProtocol.sha256Hex(bytes)).map { it.id })
    }

    @Test
    fun devicePairsAndPolls() = runBlocking {
        val token = api.signUp("Venue", "a@venue.example", "long-secret").token
        val start = api.startPairing()
        // Before any claim, polling with the pairing secret reports unclaimed.
        assertFalse(api.pairingStatus(start.code, start.pairingSecret).claimed)
        val claimed = api.claimPairing(start.code, "Bar TV", token)
        val status = api.pairingStatus(start.code, start.pairingSecret)
        assertTrue(status.claimed)
        assertEquals(claimed.id, status.deviceId)
        val next = api.next(status.deviceId!!, status.deviceToken!!, "1.0")
        assertEquals("Bar TV", next.deviceName)
        assertEquals("none", next.plan.source)
        // An unchanged plan answers 304 and the client keeps what it had.
        assertEquals(next.plan, api.next(status.deviceId!!, status.deviceToken!!, "1.0").plan)
        assertEquals("online", api.listDevices(token).single().status)
    }

    @Test
    fun refusalsMapToTheirKinds() = runBlocking {
        api.signUp("Venue", "a@venue.example", "long-secret")
        assertTrue(failure { api.login("a@venue.example", "wrong-one") }.isUnauthorized)
        // A token lifetime of 1 ms and the 20 ms sleep below make the next token expire before it
        // is used.
        backend.tokenLifetimeMs = 1
        val token = api.login("a@venue.example", "long-secret").token
        Thread.sleep(20)
        assertTrue(failure { api.me(token) }.isUnauthorized)

        // With a required update policy and the client identity set, even a correct login is
        // refused with the latest version in its policy.
        backend.policy = BackendStandIn.update("required")
        ClientId.set("phone", "0.13.0-beta.34", 40, "android", 35)
        try {
            val e = failure { api.login("a@venue.example", "long-secret") }
            assertTrue(e.needsUpdate)
            assertTrue(e.policy!!.required)
            assertEquals("0.14.0", e.policy!!.latest)
        } finally { ClientId.reset() }
    }
}
