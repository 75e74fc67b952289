/*
 * Tests the phone talking to a TV directly over the local network, with the backend or without it.
 * The TV is built lazily, and reading port is what starts it, so a test that never touches port
 * leaves it unstarted. answer() plays the system returning from a scanner or a file picker. Each
 * test then checks the TV's own state, such as what it shows, its identify deadline and its phone
 * keys, rather than the screen alone.
 */
package com.renvevia.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone and the venue's TVs on one Wi-Fi: Nearby, Guest Cast and the offline home (J22, J30, J31). */
@RunWith(RobolectricTestRunner::class)
class WifiTest : AppHarness() {
    private val tv by lazy { tv() }
    /**
     * start(0) asks for any free port; the lazy delegate runs it once, on the first read.
     */
    private val port by lazy { tv.start(0) }

    /**
     * Answers the activity the app started for a result (the scanner, a picker) as the host would,
     * then lets the TV call that follows go out before the test looks at the screen again.
     */
    private fun answer(scenario: ActivityScenario<MainActivity>, data: Intent) {
        // The activity asked for is recorded rather than run, so its result is delivered with
        // RESULT_OK and the very intent it was asked with.
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data)
        }
        // Nothing on screen waits for the TV call that follows the result, so a fixed pause lets
        // it finish.
        Thread.sleep(1_000)
    }

    @Test
    fun aNearbyScreenAddedByAddressShowsANote() {
        val token = venue()
        // The TV is claimed through the API and polls once, so it has been through its backend
        // pairing before the phone adds it by address.
        runBlocking { api.claimPairing(tv.pairWithCloud(), "Bar TV", token) }
        assertTrue(tv.awaitClaim(10_000))
        tv.pollOnce()
        launch(token)
        tap(text(R.string.tab_screens))
        tap(text(R.string.nearby_title))
        tap(text(R.string.nearby_add))
        // Building the address reads port, which starts the TV's server.
        type(text(R.string.nearby_address), "127.0.0.1:$port")
        tap(text(R.string.nearby_add_confirm))
        tap(text(R.string.send_to_screen))
        type(text(R.string.send_placeholder), "Last orders")
        tap(text(R.string.send_now))
        eventually("shown") { tv.shown?.title == "Last orders" }
    }

    @Test
    fun aGuestCastsAPhotoFromTheScreensCode() {
        // Reading port starts the TV before the app looks for it, and the check confirms a real
        // port was bound.
        assertTrue(port > 0)
        val scenario = launch()
        see(text(R.string.auth_create_title))
        tapTag("guest-cast")
        tap(text(R.string.cast_scan))
        // The scanner's answer is the TV's cast invite, carried in the SCAN_RESULT extra.
        answer(scenario, Intent().putExtra("SCAN_RESULT", tv.castInvite()))
        tap(text(R.string.send_pick_file))
        answer(scenario, Intent().setData(Uri.fromFile(photo())))
        tap(text(R.string.cast_1_hour))
        tap(text(R.string.send_now))
        // A hand-rolled poll of up to 10 seconds, since what is checked lives on the TV, not on
        // screen.
        val sent = System.currentTimeMillis() + 10_000
        while (tv.shown == null && System.currentTimeMillis() < sent) Thread.sleep(100)
        assertEquals("photo", tv.shown?.takeIf { it.guest }?.title)
        // The preset's minutes, as the TV counts them from when it took the photo.
        assertEquals(60 * 60_000.0, (tv.shown!!.until!! - System.currentTimeMillis()).toDouble(), 30_000.0)
        // The pause gives the app time to hear back from the TV before the sent state is read.
        Thread.sleep(1_000)
        see(text(R.string.cast_sent))
        tap(text(R.string.send_stop))
        eventually("stopped") { tv.shown == null }
    }

    @Test
    fun theOfflineHomePairsAScreenAndSendsItANotice() {
        // Reading port here starts the TV before the offline home tries its address.
        val address = "127.0.0.1:$port"
        launch()
        see(text(R.string.auth_create_title))
        tapTag("offline-mode")
        tap(text(R.string.offline_add_screen))
        type(text(R.string.offline_address_label), address)
        type(text(R.string.offline_pin_label), tv.pin)
        tap(text(R.string.offline_pair))
        see("Bar TV")
        tap(text(R.string.offline_write))
        type(text(R.string.content_text_label), "Kitchen closes at 10")
        tap(text(R.string.create))
        tap(text(R.string.offline_send))
        see(text(R.string.offline_sync_done, "Bar TV"))
        see(text(R.string.offline_up_to_date))
        tap(text(R.string.cmd_identify))
        // Identify sets a deadline on the TV, so it must lie in the future once the command
        // arrives.
        eventually("identifying") { tv.identifyUntil > System.currentTimeMillis() }
        tap(text(R.string.offline_forget))
        // Forgetting the screen must also remove the phone's key on the TV itself.
        eventually("unpaired on the TV") { tv.phoneKeys.isEmpty() }
    }
}
