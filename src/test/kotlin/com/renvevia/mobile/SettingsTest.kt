/*
 * Exercises the Settings tab through the UI and confirms each change with the backend client: the
 * download speed limit, the offered update, a teammate's role, an invite, the security log and a
 * help request. Where a test needs a teammate or an update policy, that state is set up on the
 * backend before launch so the app sees it from its first requests.
 */
package com.renvevia.mobile

import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/** Settings: the downloads sheet, a teammate's role, inviting, the security log and help (J18–J21). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppHarness() {
    @Test
    fun theDownloadsSheetSavesASpeedLimit() {
        val token = venue()
        launch(token)
        tap(text(R.string.tab_settings))
        // The last "Change" is the downloads'.
        tap(text(R.string.change))
        // Choosing 10 Mbps and saving must store speedLimitMbps as exactly 10 on the account.
        tap(text(R.string.downloads_mbps, 10))
        tap(text(R.string.save))
        eventually("saved") { runBlocking { api.me(token).account.downloads.speedLimitMbps } == 10 }
    }

    @Test
    fun settingsOffersTheRecommendedUpdate() {
        // Setting the backend's policy before launch makes the recommended update known from the
        // app's first request, so Settings can offer version 0.14.0.
        backend.policy = BackendStandIn.update("recommended")
        launch(venue())
        tap(text(R.string.tab_settings))
        see(text(R.string.update_to, "0.14.0"))
    }

    @Test
    fun aTeammatesRoleIsChanged() {
        val token = venue()
        // Sam starts as a viewer, so choosing Creator below is a real change.
        val sam = runBlocking { api.invite(token, "sam@venue.example", "temp-pass-1", "viewer") }
        launch(token)
        tap(text(R.string.tab_settings))
        tap("sam@venue.example")
        tap(text(R.string.role_creator))
        tap(text(R.string.save))
        // The Creator choice must reach the backend as the role content_creator.
        eventually("changed") { runBlocking { api.team(token) }.single { it.id == sam.id }.role == "content_creator" }
    }

    @Test
    fun anInviteGoesOutByLink() {
        val token = venue()
        launch(token)
        tap(text(R.string.tab_settings))
        tap(text(R.string.team_invite))
        // The e-mail field is found by its placeholder text.
        type("teammate@studio.example", "sam@venue.example")
        tap(text(R.string.invite_send))
        eventually("invited") { runBlocking { api.team(token) }.any { it.email == "sam@venue.example" && it.invitePending } }
    }

    @Test
    fun theSecurityLogListsWhatHappened() {
        val token = venue()
        // The invite made through the API before launch gives the log an entry to list, next to
        // the owner's address.
        runBlocking { api.invite(token, "sam@venue.example", "temp-pass-1", "viewer") }
        launch(token)
        tap(text(R.string.tab_settings))
        tap(text(R.string.more_audit))
        see("owner@venue.example", substring = true)
        see("Teammate invited", substring = true)
    }

    @Test
    fun aProblemIsReportedToHelp() {
        val token = venue()
        launch(token)
        tap(text(R.string.tab_settings))
        tap(text(R.string.settings_see_all))
        type(text(R.string.help_subject), "Screen is dark")
        type(text(R.string.help_message), "The bar TV shows nothing since noon.")
        tap(text(R.string.help_send))
        // singleOrNull fails the wait if more than one request was filed.
        eventually("sent") { runBlocking { api.supportRequests(token) }.singleOrNull()?.subject == "Screen is dark" }
    }
}
