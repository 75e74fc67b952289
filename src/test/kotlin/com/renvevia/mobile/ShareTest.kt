package com.renvevia.mobile

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.tv.TvStandIn

/** A photo shared into the full app goes to the screen picked for it (J8). */
@RunWith(RobolectricTestRunner::class)
class ShareTest : AppHarness() {
    private val tv by lazy { TvStandIn("Bar TV", backendUrl = backend.url) }

    @After fun stopTv() = tv.stop()

    @Test
    fun aSharedPhotoShowsOnThePickedScreen() {
        val token = venue()
        runBlocking { api.claimPairing(tv.pairWithCloud(), "Bar TV", token) }
        assertTrue(tv.awaitClaim(10_000))
        val share = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo()))
        launch(token, share)
        see(text(R.string.share_pick_screen))
        tap("Bar TV", substring = true)
        tap(text(R.string.send_now))
        assertTrue(waitFor { runBlocking { api.device(token, tv.deviceId!!).override?.title } == "photo" })
    }
}
