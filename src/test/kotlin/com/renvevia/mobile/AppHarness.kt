package com.renvevia.mobile

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvevia.shared.HttpApiClient
import com.renvevia.shared.LocalStore
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import stubs.backend.BackendStandIn
import stubs.tv.TvStandIn

/** The app as its tests drive it: the backend stand-in, MainActivity, and a user's taps by the texts on screen. */
abstract class AppHarness {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(MainThreadTestDispatcher())
    val backend = BackendStandIn()
    lateinit var api: HttpApiClient
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun startBackend() {
        System.setProperty("backend.url", backend.start())
        api = HttpApiClient(backend.url)
    }

    private var launched: ActivityScenario<MainActivity>? = null
    private val tvs = mutableListOf<TvStandIn>()

    @After fun stop() {
        launched?.close()
        // The send queue is one object for the whole process: what a test left queued goes with it.
        SendQueue.stop()
        SendQueue.items.value.forEach { SendQueue.discard(it.id) }
        tvs.forEach { it.stop() }
        backend.stop()
    }

    /** A TV stand-in that the test stops at its end. */
    fun tv(name: String = "Bar TV") = TvStandIn(name, backendUrl = backend.url).also { tvs += it }

    /** A TV paired already with [token]'s venue. */
    fun pairedTv(token: String, name: String = "Bar TV"): TvStandIn = tv(name).also {
        val code = it.pairWithCloud()
        runBlocking { api.claimPairing(code, name, token) }
        assertTrue(it.awaitClaim(10_000))
    }

    /** A venue whose setup is done; its admin's token. */
    fun venue(email: String = "owner@venue.example", password: String = "long-secret"): String = runBlocking {
        api.signUp("Venue", email, password).token.also { api.setupVenue(it, "Venue", "bar", "UTC") }
    }

    /** Starts the app, signed in with [token] when given, from [intent] or a plain launch. */
    fun launch(token: String? = null, intent: Intent? = null): ActivityScenario<MainActivity> {
        token?.let { LocalStore(context).putString("user_token", it) }
        return ActivityScenario.launch<MainActivity>(intent ?: Intent(context, MainActivity::class.java)).also { launched = it }
    }

    fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** A real small JPEG in the app's cache, as a picker or a share hands it over. */
    fun photo(name: String = "photo.jpg"): File {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { color = Color.ORANGE; fillRect(0, 0, 64, 48) } }
        return File(context.cacheDir, name).also { ImageIO.write(image, "jpg", it) }
    }

    /** Waits until [text] shows, and returns its first node. */
    fun see(text: String, substring: Boolean = false): SemanticsNodeInteraction = first(hasText(text, substring), "\"$text\"")

    /** Taps the thing showing [text] that can be tapped: in the dialog on top when there is one, else the last. */
    fun tap(text: String, substring: Boolean = false) {
        val button = hasText(text, substring) and hasClickAction() and isEnabled()
        first(button, "a button \"$text\"")
        onTop(button).performScrollToIfAble().click()
    }

    private fun onTop(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val inDialog = matcher and hasAnyAncestor(isDialog())
        if (compose.onAllNodes(inDialog).fetchSemanticsNodes().isNotEmpty()) return compose.onAllNodes(inDialog)[0]
        return compose.onAllNodes(matcher).let { it[it.fetchSemanticsNodes().size - 1] }
    }

    /** Taps the icon described as [description]. */
    fun tapIcon(description: String) {
        first(hasContentDescription(description) and hasClickAction(), "an icon \"$description\"").performScrollToIfAble().click()
    }

    fun tapTag(tag: String) {
        first(hasTestTag(tag), "tag $tag").performScrollToIfAble().click()
    }

    /** Types [value] into the field labelled [label], in place of what it held. */
    fun type(label: String, value: String) {
        val field = hasText(label) and hasSetTextAction()
        first(field, "a field \"$label\"")
        onTop(field).performScrollToIfAble().performTextReplacement(value)
    }

    /** The first node [matcher] finds once it shows; what the screen shows instead when it doesn't. */
    private fun first(matcher: SemanticsMatcher, what: String): SemanticsNodeInteraction {
        if (!waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }) {
            throw AssertionError("No $what; the screen shows ${screenTexts(compose)}")
        }
        return compose.onAllNodes(matcher)[0]
    }

    /** Waits for [condition]; fails with what the screen shows when it doesn't come. */
    fun eventually(what: String, condition: () -> Boolean) {
        if (!waitFor(condition)) throw AssertionError("Not $what; the screen shows ${screenTexts(compose)}")
    }

    /**
     * Waits up to ten seconds for [condition], moving the app's clock on meanwhile so that what it
     * waits for (a reply, a poll's delay) comes round. The clock moves before each look: with a
     * spinner on screen the test's own idle wait would never return.
     */
    fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            compose.mainClock.advanceTimeBy(100)
            if (condition()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(20)
        }
    }

    /** Clicks through the node's own action, as accessibility does, wherever the node lies on screen. */
    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

    private fun SemanticsNodeInteraction.performScrollToIfAble() = apply { runCatching { performScrollTo() } }
}
