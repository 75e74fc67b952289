package com.renvevia.mobile

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn
import stubs.tv.TvStandIn

/**
 * The app's start here, not a test: it asserts nothing. It starts the backend and a TV stand-in,
 * launches MainActivity under Robolectric (with a share intent when -Dshare names a file) and
 * prints what the screen shows, with a PNG of it where the machine has native graphics.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val backend = BackendStandIn()
        System.setProperty("backend.url", backend.start())
        val tv = TvStandIn("Lobby TV", backendUrl = backend.url)
        tv.start(0)
        println("Backend stand-in at ${backend.url}")
        tv.pairWithCloud()
        println("TV ${tv.name}: pairing QR ${tv.pairInvite()}, Guest Cast QR ${tv.castInvite()}")
        val share = System.getProperty("share")?.let(::File)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(context, MainActivity::class.java)
        if (share != null) {
            intent.setAction(Intent.ACTION_SEND).setType(PhoneAlbum.mimeOf(share.name, "image"))
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(share))
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            val texts = settledTexts(compose)
            println("The screen shows:")
            texts.forEach { println("  $it") }
            scenario.onActivity { activity ->
                runCatching {
                    val view = activity.window.decorView
                    val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(picture))
                    val png = File("target/screen.png")
                    png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("A picture of it: ${png.absolutePath}")
                }.onFailure { println("No picture here: $it") }
            }
        }
        tv.stop()
        backend.stop()
    }
}

/** The texts on screen, read once they have stopped changing (the first screens load over the network). */
fun settledTexts(compose: ComposeTestRule, timeoutMs: Long = 10_000): List<String> {
    var last = emptyList<String>()
    compose.waitUntil(timeoutMs) {
        Thread.sleep(200)
        val now = screenTexts(compose)
        (now.isNotEmpty() && now == last).also { last = now }
    }
    return last
}

/** Every text and content description in the semantics trees, in order. */
fun screenTexts(compose: ComposeTestRule): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let(::listOfNotNull) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap(::walk)
    return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk)
}

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
