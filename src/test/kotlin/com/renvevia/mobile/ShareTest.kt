package com.renvevia.mobile

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A photo shared into the full app goes to the screen picked for it (J8). */
@RunWith(RobolectricTestRunner::class)
class ShareTest : AppHarness() {
    @Test
    fun aSharedPhotoShowsOnThePickedScreen() {
        val token = venue()
        val tv = pairedTv(token)
        val share = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo()))
        val app = launch(token, share)
        see(text(R.string.share_pick_screen))
        // Turning the phone keeps the share waiting for its screen.
        app.recreate()
        see(text(R.string.share_pick_screen))
        tap("Bar TV", substring = true)
        tap(text(R.string.send_now))
        eventually("shown") { runBlocking { api.device(token, tv.deviceId!!).override?.title } == "photo" }
    }
}
