package com.renvevia.shared

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.BackendStandIn
import stubs.tv.TvStandIn

/** The shared library's TV-side code, run by the TV stand-in, against the phone's calls. */
class TvSideTest {
    @Test
    fun publishedMediaArrivesCachedAndPlays() = runBlocking {
        val backend = BackendStandIn()
        val api = HttpApiClient(backend.start())
        val tv = TvStandIn("Bar TV", backendUrl = backend.url)
        try {
            val token = api.signUp("Venue", "a@venue.example", "long-secret").token
            // The TV gets a code first, and the phone claims it with the signed-up token.
            // awaitClaim is given a limit of 10_000, and the test expects the claim to be seen
            // within it.
            val code = tv.pairWithCloud()
            api.claimPairing(code, "Bar TV", token)
            assertTrue(tv.awaitClaim(10_000))
            val bytes = ByteArray(300_000) { (it % 251).toByte() }
            val asset = api.uploadMedia(token, "menu.png", "image/png", "Menu") { bytes.inputStream() }
            // Publishing one asset gives the screen an override, which the backend puts ahead of
            // events, schedules, loops and the default.
            api.publishMedia(token, tv.deviceId!!, asset.id)

            // One poll is expected to do all of this: return the override plan, cache the file
            // under its SHA-256 with matching bytes, make the asset current in the cycler, and
            // save the plan in tv.plans.
            val next = tv.pollOnce()!!
            assertEquals("override", next.plan.source)
            val cached = tv.cache.fileWithHash(asset.sha256!!)
            assertNotNull(cached)
            assertEquals(asset.sha256, MediaCache.sha256(cached!!))
            assertEquals(asset.id, tv.cycler.current?.key)
            assertEquals(next.plan, tv.plans.load()!!.plan)

            // The play is reported with the next round.
            tv.pollOnce()
            // The backend fills playedOn from a device's report, so a single entry for this TV
            // shows that the second poll sent the play.
            assertEquals(tv.deviceId, api.getMedia(token, asset.id).playedOn.single().deviceId)
        } finally {
            tv.stop(); backend.stop()
        }
    }

    @Test
    fun phonePairsShowsSyncsAndUnpairsOverTheLan() {
        val tv = TvStandIn("Patio TV")
        tv.start(0)
        try {
            val invite = PairInvite.parse(tv.pairInvite())!!
            val stranger = LocalClient(invite.host, invite.port, { null }, "phone-2", pin = invite.fp)
            // A client that offers a wrong pin gets 403. The working pin comes only from the
            // invite.
            val refused = runCatching { stranger.pair("000000", null) }.exceptionOrNull() as ApiException
            assertEquals(403, refused.statusCode)

            // Pairing with the invite's pin returns the key that every later signed call from
            // phone-1 uses.
            val reply = LocalClient(invite.host, invite.port, { null }, "phone-1", pin = invite.fp).pair(invite.pin, "Patio")
            val key = LocalKey(reply.getString("key"))
            val phone = LocalClient(invite.host, invite.port, { key }, "phone-1", pin = invite.fp)
            assertEquals("Patio TV", phone.status().getString("name"))

            phone.showText("Kitchen closes at 10", "#AA0000", 5)
            // The shown text becomes the TV's override, and status reports its title.
            assertEquals("Kitchen closes at 10", phone.status().getJSONObject("override").getString("title"))

            // An in-memory vault in which putting null removes the entry.
            val library = OfflineLibrary(Files.createTempDirectory("lib").toFile(), object : SecretVault {
                private val kept = HashMap<String, String>()
                override fun get(name: String) = kept[name]
                override fun put(name: String, value: String?) { if (value == null) kept.remove(name) else kept[name] = value }
            })
            val photo = ByteArray(50_000) { (it % 13).toByte() }
            library.addMedia("image/jpeg", "Terrace") { photo.inputStream() }
            library.addText("Happy hour 5–7", "#17533F", "en")
            val playlist = library.playlist()
            val done = mutableListOf<OfflineSync.Progress>()
            OfflineSync.push(phone, playlist, library::fileOf) { done += it }
            // The playlist holds a photo and a text item. The test expects the last progress to
            // count one file done.
            assertEquals(1, done.last().filesDone)
            assertEquals(playlist.version, phone.status().getJSONObject("playlist").getString("version"))
            // The TV must hold the photo under its SHA-256, with bytes that hash the same.
            assertEquals(LocalProtocol.sha256Hex(photo), MediaCache.sha256(tv.fileOf(LocalProtocol.sha256Hex(photo))!!))

            phone.unpair()
            // After unpair, the same key is refused with 401.
            assertEquals(401, (runCatching { phone.status() }.exceptionOrNull() as ApiException).statusCode)
        } finally {
            tv.stop()
        }
    }
}
