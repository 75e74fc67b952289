/*
 * Checks the full app's Screens tab: pairing a TV by code, opening and renaming a paired one,
 * switching audience counting on, sending a note, and opening the TV install link from the setup
 * guide. Most tests act through the UI and then read the result back from the API, with eventually
 * covering the gap between a tap and the backend's write. The setup guide test instead reads the
 * activity Robolectric recorded as started, because the link is opened outside the app.
 */
package com.renvevia.mobile

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import com.renvevia.shared.CameraInfo
import com.renvevia.shared.DeviceCapabilities
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Screens: pairing one, its page, sending to it, and the TV setup guide (J10–J12, J23). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppHarness() {
    @Test
    fun pairingAScreenByItsCode() {
        val token = venue()
        val tv = tv()
        // The TV asks the cloud for a pairing code, which the phone then types in with a name of
        // its choosing.
        val code = tv.pairWithCloud()
        launch(token)
        tap(text(R.string.tab_screens))
        tap(text(R.string.screens_pair))
        type(text(R.string.pair_code), code)
        type(text(R.string.pair_name), "Patio TV")
        compose.onNodeWithTag("pair-button").performClick()
        // The TV side must see the claim within the given limit, and the device list must then
        // hold exactly one device carrying the typed name.
        assertTrue(tv.awaitClaim(10_000))
        assertEquals("Patio TV", runBlocking { api.listDevices(token).single().name })
    }

    @Test
    fun aScreenOpensFromTheListAndIsRenamed() {
        val token = venue()
        pairedTv(token)
        launch(token)
        tap(text(R.string.tab_screens))
        tap("Bar TV")
        see(text(R.string.device_now_playing))
        tap(text(R.string.device_rename))
        type(text(R.string.pair_name), "Patio TV")
        tap(text(R.string.save))
        eventually("renamed") { runBlocking { api.listDevices(token).single().name } == "Patio TV" }
    }

    @Test
    fun theAudienceSwitchTurnsCountingOn() {
        val token = venue()
        val tv = pairedTv(token)
        // The TV reports one external camera before the page is opened; the test then waits for
        // the switch to appear rather than assuming it is drawn at once.
        runBlocking { api.report(tv.deviceId!!, tv.deviceToken!!, emptyList(), emptyList(), null, DeviceCapabilities(cameras = listOf(CameraInfo("0", "external")))) }
        launch(token)
        tap(text(R.string.tab_screens))
        tap("Bar TV")
        // Matching the toggle that sits beside the audience title keeps any other switch on the
        // page from being picked.
        val audience = isToggleable() and hasAnySibling(hasText(text(R.string.audience_title)))
        eventually("the switch") { compose.onAllNodes(audience).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(audience).performScrollTo().performClick()
        // The backend flag is checked first, and only then the switch, which follows it after the
        // page reloads.
        eventually("counting") { runBlocking { api.device(token, tv.deviceId!!).countAudience } }
        // The switch shows what the page's reload brings back, a moment after the backend holds it.
        eventually("the switch on") { compose.onAllNodes(audience and isOn()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aNoteSentFromTheScreenPageShowsOnIt() {
        val token = venue()
        val id = pairedTv(token).deviceId!!
        launch(token)
        tap(text(R.string.tab_screens))
        tap("Bar TV")
        tap(text(R.string.send_to_screen))
        type(text(R.string.send_placeholder), "Happy hour till 7")
        tap(text(R.string.send_now))
        // A note sent now becomes the device's override, so its title must equal the typed text.
        eventually("shown") { runBlocking { api.device(token, id).override?.title } == "Happy hour till 7" }
        see(text(R.string.send_on_screen), substring = true)
    }

    @Test
    fun theSetupGuideOpensTheInstallLink() {
        launch(venue())
        tap(text(R.string.tab_screens))
        tap(text(R.string.screens_pair))
        compose.onNodeWithTag("tvsetup-open").performScrollTo().performClick()
        compose.onNodeWithTag("tvsetup-kind-google").performClick()
        tap(text(R.string.tvsetup_google_button))
        // Robolectric does not run the started activity; it records the intent, whose data must be
        // the backend's /get/player address.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("${backend.url}/get/player", opened.data.toString())
    }
}
