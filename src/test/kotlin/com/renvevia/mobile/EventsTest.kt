package com.renvevia.mobile

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Events tab and an event's page (J16). */
@RunWith(RobolectricTestRunner::class)
class EventsTest : AppHarness() {
    @Test
    fun aNewEventTakesTheOnlyScreenAndOpensItsPage() {
        val token = venue()
        val tv = pairedTv(token)
        launch(token)
        tap(text(R.string.tab_events))
        tap(text(R.string.events_new))
        type(text(R.string.new_event_name), "Sam's birthday")
        // The only screen is picked once the screens have loaded.
        see("Bar TV")
        // Creating the event opens its page, shown by the guests tab and the event's name.
        tap(text(R.string.new_event_create))
        see(text(R.string.event_tab_guests))
        see("Sam's birthday")
        // The event must be the only one, with the paired TV's device id as its only screen.
        eventually("made with its screen") {
            runBlocking { api.events(token) }.singleOrNull()?.screens?.map { it.deviceId } == listOf(tv.deviceId)
        }
    }

    @Test
    fun aGuestsUploadIsApprovedFromTheEventsPage() {
        val token = venue()
        val now = Instant.now()
        val event = runBlocking { api.createEvent(token, "Quiz night", "other", now.toString(), now.plus(3, ChronoUnit.HOURS).toString(), true) }
        val upload = runBlocking {
            val file = photo()
            api.uploadMedia(token, "guest.jpg", "image/jpeg", "Guest photo", event.id) { file.inputStream() }
                .also { api.setMediaStatus(token, it.id, "pending") }
        }
        launch(token)
        tap(text(R.string.tab_events))
        tap("Quiz night")
        tap(text(R.string.event_review))
        tap(text(R.string.approve))
        eventually("approved") { runBlocking { api.getMedia(token, upload.id).status } == "approved" }
    }
}
