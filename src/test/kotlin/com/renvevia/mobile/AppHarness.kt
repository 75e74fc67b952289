package com.renvevia.mobile

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvevia.shared.HttpApiClient
import com.renvevia.shared.LocalStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import stubs.backend.BackendStandIn

/** The app as its tests drive it: the backend stand-in, MainActivity, and a user's taps by the texts on screen. */
abstract class AppHarness {
    @get:Rule val compose = createEmptyComposeRule()
    val backend = BackendStandIn()
    lateinit var api: HttpApiClient
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun startBackend() {
        System.setProperty("backend.url", backend.start())
        api = HttpApiClient(backend.url)
    }

    @After fun stopBackend() = backend.stop()

    /** A venue whose setup is done; its admin's token. */
    fun venue(email: String = "owner@venue.example", password: String = "long-secret"): String = runBlocking {
        api.signUp("Venue", email, password).token.also { api.setupVenue(it, "Venue", "bar", "UTC") }
    }

    /** Starts the app, signed in with [token] when given, from [intent] or a plain launch. */
    fun launch(token: String? = null, intent: Intent? = null): ActivityScenario<MainActivity> {
        token?.let { LocalStore(context).putString("user_token", it) }
        return ActivityScenario.launch(intent ?: Intent(context, MainActivity::class.java))
    }

    fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Waits until [text] shows, and returns its first node. */
    fun see(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    /** Taps the first thing that can be tapped and shows [text]. */
    fun tap(text: String, substring: Boolean = false) {
        val button = hasText(text, substring) and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(button)[0].performScrollToIfAble().performClick()
        compose.waitForIdle()
    }

    /** Types [value] into the field labelled [label], in place of what it held. */
    fun type(label: String, value: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(label) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The last such field is the one on top, as in a dialog over a form.
        compose.onAllNodes(hasText(label) and hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }
            .performScrollToIfAble().performTextReplacement(value)
    }

    private fun SemanticsNodeInteraction.performScrollToIfAble() = apply { runCatching { performScrollTo() } }
}
