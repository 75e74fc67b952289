package com.renvevia.mobile

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.core.content.IntentCompat
import android.net.Uri
import com.renvevia.shared.MediaAsset
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import com.renvevia.shared.PlaylistItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Content tab: the library, playlists and the schedule (J13–J15). */
@RunWith(RobolectricTestRunner::class)
class ContentTest : AppHarness() {
    /**
     * Uploads the JPEG written by photo() under title; the supplier opens the file that photo()
     * just wrote.
     */
    private fun upload(token: String, title: String = "Menu"): MediaAsset = runBlocking {
        val file = photo()
        api.uploadMedia(token, "menu.jpg", "image/jpeg", title) { file.inputStream() }
    }

    @Test
    fun aLibraryItemIsRenamedFromItsMenu() {
        val token = venue()
        val menu = upload(token)
        launch(token)
        tap(text(R.string.tab_content))
        // The library item's icon is described by its title, "Menu", which opens its menu.
        tapIcon("Menu")
        tap(text(R.string.rename))
        type(text(R.string.name), "Lunch menu")
        tap(text(R.string.save))
        eventually("renamed") { runBlocking { api.getMedia(token, menu.id).title } == "Lunch menu" }
    }

    @Test
    fun aPendingItemIsApprovedFromItsMenu() {
        val token = venue()
        // Set to pending after the upload, so the item's menu offers Approve.
        val menu = upload(token).also { runBlocking { api.setMediaStatus(token, it.id, "pending") } }
        launch(token)
        tap(text(R.string.tab_content))
        tapIcon("Menu")
        tap(text(R.string.approve))
        eventually("approved") { runBlocking { api.getMedia(token, menu.id).status } == "approved" }
    }

    @Test
    fun anEventItemIsShownEveryDay() {
        val token = venue()
        val now = Instant.now()
        val event = runBlocking { api.createEvent(token, "Wine evening", "other", now.toString(), now.plus(3, ChronoUnit.HOURS).toString(), false) }
        // Uploaded with event.id, so the photo belongs to the event; the test then moves it into
        // the everyday library.
        runBlocking { val file = photo(); api.uploadMedia(token, "cellar.jpg", "image/jpeg", "Cellar tour", event.id) { file.inputStream() } }
        launch(token)
        tap(text(R.string.tab_content))
        tap("Wine evening", substring = true)
        tapIcon("Cellar tour")
        tap(text(R.string.make_everyday))
        see(text(R.string.made_everyday))
        // The everyday filter of listMedia must now include the photo by its title.
        assertTrue(runBlocking { api.listMedia(token, null, "everyday") }.any { it.title == "Cellar tour" })
    }

    @Test
    fun shareHandsTheFileItselfToTheShareSheet() {
        val token = venue()
        val menu = upload(token)
        launch(token)
        tap(text(R.string.tab_content))
        tapIcon("Menu")
        tap(text(R.string.share))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // A share goes out as a chooser, so the started intent carries the send intent in
        // EXTRA_INTENT, and the send intent carries the file's Uri.
        eventually("handed on") { app.peekNextStartedActivity() != null }
        val send = IntentCompat.getParcelableExtra(app.nextStartedActivity, Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        // The app's file provider serves its cache: the stream is the fetched file.
        assertEquals("${context.packageName}.files", shared.authority)
        // The path under /cache/ maps onto cacheDir. Its length equal to the upload's size shows
        // the whole file was fetched before sharing.
        assertEquals(menu.sizeBytes, File(context.cacheDir, shared.path!!.removePrefix("/cache/")).length())
    }

    @Test
    fun aNewPlaylistGetsAnItemAndIsSaved() {
        val token = venue()
        val menu = upload(token)
        launch(token)
        tap(text(R.string.tab_content))
        tap(text(R.string.library_playlists))
        tap(text(R.string.playlists_new))
        type(text(R.string.name), "Evenings")
        tap(text(R.string.create))
        tap(text(R.string.playlist_add))
        // Matched as a substring, since the picker row may show more than the bare title.
        tap("Menu", substring = true)
        tap(text(R.string.save))
        // singleOrNull requires exactly one playlist, holding only the menu.
        eventually("saved") { runBlocking { api.playlists(token, "all") }.singleOrNull()?.items == listOf(PlaylistItem(menu.id)) }
    }

    @Test
    fun aPlaylistsItemsAreReordered() {
        val token = venue()
        val menu = upload(token)
        val drinks = upload(token, "Drinks")
        val playlist = runBlocking { api.createPlaylist(token, "Evenings", listOf(PlaylistItem(menu.id), PlaylistItem(drinks.id))) }
        launch(token)
        tap(text(R.string.tab_content))
        tap(text(R.string.library_playlists))
        tap("Evenings")
        // tapIcon takes the first match, so the menu moves down below drinks and the saved order
        // becomes drinks, menu.
        tapIcon(text(R.string.kit_move_down))
        tap(text(R.string.save))
        eventually("saved") { runBlocking { api.playlist(token, playlist.id) }.items.map { it.mediaId } == listOf(drinks.id, menu.id) }
    }

    @Test
    fun theScheduleSheetPutsAPlaylistOnAScreenOnce() {
        val token = venue()
        val tv = pairedTv(token)
        val playlist = runBlocking { api.createPlaylist(token, "Evenings", listOf(PlaylistItem(upload(token).id))) }
        launch(token)
        tap(text(R.string.tab_content))
        tap(text(R.string.tab_schedule))
        // The screen picked on the tab is the one the sheet schedules onto.
        eventually("the screen picked") { compose.onAllNodes(hasText("Bar TV") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        tap(text(R.string.schedules_new))
        tap(text(R.string.sheet_pick_playlist))
        tap("Evenings")
        // Once makes a one-off entry, which is checked through oneOff below.
        tap(text(R.string.sheet_once))
        tap(text(R.string.save))
        eventually("scheduled") { runBlocking { api.schedules(token) }.isNotEmpty() }
        // The tab's list of entries shows the new one.
        see("Evenings → Bar TV", substring = true)
        // single() also proves that Save made exactly one entry.
        val entry = runBlocking { api.schedules(token) }.single()
        assertEquals(playlist.id, entry.playlistId)
        assertEquals(tv.deviceId, entry.deviceId)
        assertTrue(entry.oneOff)
    }
}
