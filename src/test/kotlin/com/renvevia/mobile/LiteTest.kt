/*
 * Drives the app's Simple mode end to end, each test taking a venue token from the harness,
 * launching MainActivity and then checking the outcome through the backend client rather than only
 * on screen. simple() stores the Simple mode flag before launch, so the app opens straight into
 * that mode. Sends go through the app's queue and land after the tap returns, so backend checks
 * poll api.tvLoop or api.listMedia inside eventually. gone() is the matching wait on the UI side:
 * a test reads the TV's loop only once the Show button has left the screen.
 */
package com.renvevia.mobile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.renvevia.shared.LocalStore
import com.renvevia.shared.PlaylistItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Simple (Lite) mode: switching, its chat and send queue, its TVs and notices (J8, J24–J29). */
@RunWith(RobolectricTestRunner::class)
class LiteTest : AppHarness() {
    /** Starts the app in Simple mode, signed in to a set-up venue; its token. */
    private fun simple(): String = venue().also { SimpleMode.set(context, LocalStore(context), true) }

    /** Waits until Show is gone: the app has the TV's answer and sends nothing more. */
    private fun gone(show: String) = eventually("sent") { compose.onAllNodes(hasText(show)).fetchSemanticsNodes().isEmpty() }

    /**
     * The final check reads the stored flag rather than the screen, so leaving Simple mode through
     * the gear and the full-app note must persist the change, not just redraw.
     */
    @Test
    fun simpleModeIsSwitchedOnAndOffAgain() {
        launch(venue())
        tap(text(R.string.tab_settings))
        see(text(R.string.settings_simple_mode))
        // The first toggleable node on Settings is taken to be the Simple mode switch; a switch
        // placed above it would make this click hit the wrong one.
        compose.onAllNodes(isToggleable())[0].performClick()
        tapTag("lite-gear")
        tap(text(R.string.lite_full_note_title))
        see(text(R.string.lite_back_to_simple))
        assertFalse(SimpleMode.isOn(LocalStore(context)))
    }

    @Test
    fun aPhotoSharedInSimpleModeIsUploadedByTheQueue() {
        val token = simple()
        // An ACTION_SEND carrying one image stream is how another app hands over a photo; the
        // upload is expected to be titled with the file name minus its extension, so Terrace.jpg
        // becomes Terrace.
        launch(token, Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo("Terrace.jpg"))))
        eventually("uploaded") { runBlocking { api.listMedia(token, null, "all") }.any { it.title == "Terrace" } }
    }

    @Test
    fun eachRefusalOfAShareShows() {
        val token = simple()
        // Of the three files shared below only the photo is an accepted kind; the plain-text file
        // and the .mov must each be refused with their own message, and both messages have to
        // appear, not just the first.
        val text = java.io.File(context.cacheDir, "price-list.txt").apply { writeText("Beer 5") }
        val movie = java.io.File(context.cacheDir, "clip.mov").apply { writeBytes(ByteArray(64)) }
        launch(token, Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(photo("Harbour-Sunset.jpg")), Uri.fromFile(text), Uri.fromFile(movie))))
        see(text(R.string.lite_refused_type))
        see(text(R.string.lite_refused_mov))
    }

    @Test
    fun aPickedTvAloneGetsTheItem() {
        val token = simple()
        val stage = pairedTv(token, "Stage TV")
        val lobby = pairedTv(token, "Lobby TV")
        // The menu is uploaded through the API before launch, so the app already has an item to
        // offer Show for when it starts.
        val menu = runBlocking { val file = photo(); api.uploadMedia(token, "menu.jpg", "image/jpeg", "Menu") { file.inputStream() } }
        launch(token)
        tap(text(R.string.lite_show_on_tv))
        // With two TVs paired, Show asks which one; picking Stage TV and confirming must send to
        // that TV alone.
        tapTag("lite-tv")
        tap("Stage TV")
        tapTag("lite-show-confirm")
        eventually("on Stage TV") { runBlocking { api.tvLoop(token, stage.deviceId!!) }.items.any { it.item.mediaId == menu.id } }
        // Waiting for the confirm button to leave first means sending is over, so the empty Lobby
        // loop checked next is a real result and not a race.
        eventually("done") { compose.onAllNodes(hasTestTag("lite-show-confirm")).fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { api.tvLoop(token, lobby.deviceId!!) }.items.isEmpty())
    }

    @Test
    fun keepBothAddsTheItemToTheTvsSet() {
        val token = simple()
        // The account's fallback playlist holds one announcement, so the TV already has a set of
        // its own before the menu is shown.
        val house = runBlocking {
            val notice = api.createAnnouncement(token, "Happy hour 5-7")
            api.createPlaylist(token, "House set", listOf(PlaylistItem(notice.id))).also { api.updateAccount(token, fallbackPlaylistId = it.id) }
        }
        val tv = pairedTv(token)
        val menu = runBlocking { val file = photo(); api.uploadMedia(token, "menu.jpg", "image/jpeg", "Menu") { file.inputStream() } }
        launch(token)
        tap(text(R.string.lite_show_on_one, "Bar TV"))
        tap(text(R.string.lite_keep_copy))
        gone(text(R.string.lite_show_on_one, "Bar TV"))
        // Keep both must add the menu beside the house announcement, so the loop ends as exactly
        // those two media ids; order is ignored by comparing sets.
        assertEquals(setOf(house.items[0].mediaId, menu.id), runBlocking { api.tvLoop(token, tv.deviceId!!) }.items.map { it.item.mediaId }.toSet())
    }

    @Test
    fun anItemTakenOffATvCanBeUndone() {
        val token = simple()
        val tv = pairedTv(token)
        // The menu goes onto the TV's loop through the API, so the TV card opens with one item, at
        // index 0.
        runBlocking { val file = photo(); api.addToLoop(token, tv.deviceId!!, api.uploadMedia(token, "menu.jpg", "image/jpeg", "Menu") { file.inputStream() }.id) }
        launch(token)
        tapTag("lite-tab-tvs")
        tapTag("lite-tv-card")
        tapTag("lite-take-off-0")
        tap(text(R.string.lite_undo))
        // Taking item 0 off and then undoing must bring the playing order back to one item.
        see(text(R.string.lite_playing_order, 1))
    }

    @Test
    fun aChatPhotoIsShownOnTheTv() {
        val token = simple()
        val tv = pairedTv(token)
        val menu = runBlocking { val file = photo(); api.uploadMedia(token, "menu.jpg", "image/jpeg", "Menu") { file.inputStream() } }
        launch(token)
        // With one TV, Show names it and sends straight away.
        tap(text(R.string.lite_show_on_one, "Bar TV"))
        eventually("on the TV's loop") { runBlocking { api.tvLoop(token, tv.deviceId!!) }.items.any { it.item.mediaId == menu.id } }
        gone(text(R.string.lite_show_on_one, "Bar TV"))
    }

    @Test
    fun aTvIsAddedByItsCode() {
        val token = simple()
        // An unpaired TV asks the cloud for a code, which is then typed into Simple mode's add
        // form under the name Patio.
        val tv = tv()
        val code = tv.pairWithCloud()
        launch(token)
        tapTag("lite-tab-tvs")
        tapTag("lite-add-tv")
        compose.onNodeWithTag("lite-code").performTextInput(code)
        compose.onNodeWithTag("lite-tv-name").performTextInput("Patio")
        tapTag("lite-add-done")
        // singleOrNull keeps the wait failing if more than one device exists, not only if the name
        // is wrong.
        eventually("paired") { runBlocking { api.listDevices(token) }.singleOrNull()?.name == "Patio" }
    }

    @Test
    fun aNoticeIsWrittenAndSent() {
        val token = simple()
        launch(token)
        // The menu reads the list that the app fetched on signing in.
        eventually("languages fetched") { LanguagePrefs(LocalStore(context)).cached().size > 2 }
        tap(text(R.string.lite_write_notice))
        compose.onNodeWithTag("lite-notice-text").performTextInput("Kitchen closes at 10")
        // The language menu's label is the language string followed by a colon and the current
        // choice, so the tap matches by substring.
        tap(text(R.string.language) + ": ", substring = true)
        tap("Español · Spanish")
        tapTag("lite-notice-send")
        // The notice must be stored with its text and the language code es, the one the test
        // expects for the Spanish entry picked above.
        eventually("sent") { runBlocking { api.listMedia(token, null, "all") }.any { it.text == "Kitchen closes at 10" && it.language == "es" } }
    }
}
