package com.renvevia.mobile

import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.renvevia.shared.LocalStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/** Starting the app, and the account around it: sign-up, waitlist, sign-in, reset, sign-out, updates (J1–J5, J7). */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppHarness() {
    @Test
    fun firstLaunchShowsTheAccountForm() {
        launch()
        see(text(R.string.auth_create_title))
        see(text(R.string.auth_switch_to_sign_in))
    }

    @Test
    fun creatingAnAccountLeadsIntoTheFirstRun() {
        launch()
        see(text(R.string.auth_create_title))
        type(text(R.string.auth_business_name), "Corner Bar")
        type(text(R.string.auth_email), "new@venue.example")
        type(text(R.string.auth_password), "long-secret")
        tap(text(R.string.auth_create_button))
        see(text(R.string.setup_tz_title))
        // Signing in through the API with the typed credentials proves the account exists and
        // carries the typed business name.
        assertEquals("Corner Bar", runBlocking { api.me(api.login("new@venue.example", "long-secret").token).account.name })
    }

    @Test
    fun waitlistModeTakesARequestInstead() {
        // Set before launch, so the first screen the app shows is the waitlist form instead of the
        // account form.
        backend.signupMode = "waitlist"
        launch()
        see(text(R.string.waitlist_title))
        compose.onNodeWithTag("waitlist-name").performTextInput("Corner Bar")
        compose.onNodeWithTag("waitlist-email").performTextInput("hello@venue.example")
        compose.onNodeWithTag("waitlist-phone").performTextInput("+44 20 7946 0000")
        // Scrolled to before the click, since the join button can lie below the visible part of
        // the form.
        compose.onNodeWithTag("waitlist-join").performScrollTo().performClick()
        see(text(R.string.waitlist_done_title))
    }

    @Test
    fun signInShowsTheErrorThenHome() {
        venue()
        launch()
        tap(text(R.string.auth_switch_to_sign_in))
        type(text(R.string.auth_email), "owner@venue.example")
        type(text(R.string.auth_password), "not-the-one")
        tap(text(R.string.auth_sign_in_button))
        see("Wrong e-mail or password.")
        type(text(R.string.auth_password), "long-secret")
        tap(text(R.string.auth_sign_in_button))
        // Home is recognised by its tab's test tag, not by a text.
        eventually("home") { compose.onAllNodesWithTag("tab-home").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun forgotPasswordSendsTheLink() {
        venue()
        launch()
        tap(text(R.string.auth_switch_to_sign_in))
        tap(text(R.string.auth_forgot))
        type(text(R.string.auth_email), "owner@venue.example")
        tap(text(R.string.auth_forgot_send))
        see(text(R.string.auth_forgot_sent))
    }

    @Test
    fun aRejectedStoredTokenSignsOut() {
        // The stored token is one the backend rejects, so the app must clear it and fall back to
        // the account form.
        launch("not-a-token")
        see(text(R.string.auth_create_title))
        assertNull(LocalStore(context).getString("user_token"))
    }

    @Test
    fun aRequiredUpdateBlocks() {
        backend.policy = BackendStandIn.update("required")
        launch()
        see(text(R.string.update_required_title))
    }

    @Test
    fun signOutReturnsToTheAccountForm() {
        // A new account still owes its setup, which offers the way out.
        launch(runBlocking { api.signUp("Venue", "owner@venue.example", "long-secret").token })
        // signUp without setupVenue leaves the venue setup unfinished, so setup is the first
        // screen.
        see(text(R.string.setup_venue_title))
        tap(text(R.string.sign_out))
        see(text(R.string.auth_create_title))
        assertNull(LocalStore(context).getString("user_token"))
    }
}
