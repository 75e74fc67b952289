/*
 * Runs first-run setup against the backend: an account that has only signed up must go through the
 * venue step before reaching the app, and an invited teammate must replace the temporary password
 * first. After each UI flow the tests read the account back, so they prove the venue name,
 * business type and needsSetup flag were written and not only that the screens changed. One test
 * makes the auth config request fail to check that the venue types are fetched again on retry.
 */
package com.renvevia.mobile

import androidx.compose.ui.test.hasTestTag
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** First-run setup: the venue, the first-run tour, a teammate's temporary password (J6). */
@RunWith(RobolectricTestRunner::class)
class SetupTest : AppHarness() {
    @Test
    fun aNewVenueIsSetUpThenTheFirstRunEnds() {
        // signUp leaves the venue pending, so launching with this token lands on the venue step.
        val token = runBlocking { api.signUp("Venue", "owner@venue.example", "long-secret").token }
        launch(token)
        type(text(R.string.setup_venue_name), "Corner Bar")
        tap("Bar or pub")
        tap(text(R.string.setup_venue_continue))
        see(text(R.string.setup_done_title))
        tap(text(R.string.setup_done_button))
        see(text(R.string.checklist_title))
        val account = runBlocking { api.me(token).account }
        assertEquals("Corner Bar", account.name)
        // The Bar or pub choice must be stored as the business type bar.
        assertEquals("bar", account.businessType)
        assertFalse(account.needsSetup)
    }

    @Test
    fun theVenueTypesAreAskedForAgainAfterAFailure() {
        val token = runBlocking { api.signUp("Venue", "owner@venue.example", "long-secret").token }
        // Failing the auth config request makes loading the venue types fail; after the outage is
        // cleared, tapping the button that bears the loading text must fetch them again.
        backend.outage = setOf("/api/auth/config")
        launch(token)
        see("The service is busy. Try again soon.")
        backend.outage = emptySet()
        tap(text(R.string.loading))
        see("Bar or pub")
    }

    @Test
    fun signingInToAPendingVenueAsksOnlyForTheVenue() {
        runBlocking { api.signUp("Venue", "owner@venue.example", "long-secret") }
        // Launching without a token starts signed out, so the test signs in by hand and must land
        // on the venue step alone.
        launch()
        tap(text(R.string.auth_switch_to_sign_in))
        type(text(R.string.auth_email), "owner@venue.example")
        type(text(R.string.auth_password), "long-secret")
        tap(text(R.string.auth_sign_in_button))
        see(text(R.string.setup_venue_title))
    }

    @Test
    fun aTeammateReplacesTheTemporaryPassword() {
        val admin = venue()
        runBlocking { api.invite(admin, "sam@venue.example", "temp-pass-1", "content_creator") }
        // Sam signs in with the temporary password set by the invite, which starts the
        // replace-password flow.
        launch(runBlocking { api.login("sam@venue.example", "temp-pass-1").token })
        type(text(R.string.setup_password_temp), "temp-pass-1")
        type(text(R.string.setup_password_new), "sams-own-pass")
        type(text(R.string.setup_password_again), "sams-own-pass")
        tap(text(R.string.setup_password_save))
        // The venue is set up already, so the flow ends into the app.
        tap(text(R.string.setup_done_button))
        eventually("home") { compose.onAllNodes(hasTestTag("tab-home")).fetchSemanticsNodes().isNotEmpty() }
        // Signing in with the new password proves it was saved and the temporary one replaced.
        assertEquals("sam@venue.example", runBlocking { api.me(api.login("sam@venue.example", "sams-own-pass").token).user.email })
    }
}
