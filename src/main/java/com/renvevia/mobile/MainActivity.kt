/*
 * Receives files and text shared to the app and turns them into Compose state that the App
 * composable shows. takeShare chooses a path by Lite mode: in Lite mode each shared file goes to
 * SendQueue in a coroutine, and refusal messages are collected. Without files, Lite mode keeps
 * shared text instead; outside Lite mode a single shared file waits in shared. The four state
 * holders are saved in onSaveInstanceState and restored in onCreate, which reads the launch intent
 * only on a fresh start. The UI clears the state through the callbacks passed to App.
 */
package com.renvevia.mobile

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import androidx.lifecycle.lifecycleScope
import com.renvevia.shared.BackendConfig
import com.renvevia.shared.ClientId
import com.renvevia.shared.HttpApiClient
import com.renvevia.shared.LocalStore
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    // A file shared here outside Lite mode, waiting for the in-app dialog.
    private val shared = mutableStateOf<Uri?>(null)

    // Text shared in Lite mode.
    private val sharedText = mutableStateOf<String?>(null)

    // Files were shared in Lite mode while signed out.
    private val sharedWhileOut = mutableStateOf(false)

    // Reasons why shared files were refused by the Lite send queue; the UI shows them.
    private val shareProblems = mutableStateOf<List<String>>(emptyList())

    /**
     * Writes the state holders and starts queue work. A null intent or any other action changes
     * nothing. Calling it twice for one intent queues its files twice.
     */
    private fun takeShare(intent: Intent?) {
        if (intent == null) return
        when (val action = intent.action) {
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                // Lite mode: shared files go to the send queue, otherwise
                // shared text becomes a written request.
                val store = LocalStore(applicationContext)
                if (SimpleMode.isOn(store)) {
                    // A failed extra read gives an empty list, which falls through to the text
                    // path; filterIsInstance drops null entries. For example, ACTION_SEND_MULTIPLE
                    // with three URIs gives three items.
                    val streams = runCatching {
                        if (action == Intent.ACTION_SEND_MULTIPLE) {
                            IntentCompat.getParcelableArrayListExtra(
                                intent,
                                Intent.EXTRA_STREAM,
                                Uri::class.java
                            ).orEmpty().filterIsInstance<Uri>()
                        } else {
                            listOfNotNull(
                                IntentCompat.getParcelableExtra(
                                    intent,
                                    Intent.EXTRA_STREAM,
                                    Uri::class.java
                                )
                            )
                        }
                    }.getOrDefault(emptyList())
                    if (streams.isNotEmpty()) {
                        // Signed out is judged only by a missing user_token. In that case the
                        // queue gets an empty receiver and the flag is raised for the UI.
                        val signedOut = store.getString("user_token") == null
                        val receiver = if (signedOut) "" else store.getString("user_id").orEmpty()
                        if (signedOut) sharedWhileOut.value = true
                        // Files are queued after takeShare returns. Each file is tried on its own:
                        // RefusedFile adds its message, and any other exception adds the generic
                        // unreadable text. One failure never stops the rest.
                        lifecycleScope.launch {
                            val kept = buildList {
                                for (uri in streams) {
                                    try {
                                        SendQueue.add(applicationContext, uri, receiver)
                                    } catch (reason: RefusedFile) {
                                        reason.message?.let { add(it) }
                                    } catch (reason: Exception) {
                                        add(getString(R.string.lite_refused_unreadable))
                                    }
                                }
                            }
                            // Appends rather than replaces, so problems from several shares add up
                            // until the SimpleShare callback clears them.
                            if (kept.isNotEmpty()) shareProblems.value = shareProblems.value + kept
                        }
                        // When files were found, any text in the same intent is ignored.
                        return
                    }
                    // Blank text is dropped and kept text is trimmed, so a whitespace-only share
                    // leaves sharedText unchanged.
                    val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                        ?.takeIf { it.isNotBlank() }
                    if (text != null) sharedText.value = text.trim()
                    return
                }
                // Outside Lite mode only one file from ACTION_SEND is used; multiple files and
                // text are ignored. A newer file replaces one still pending.
                if (action == Intent.ACTION_SEND) {
                    val stream = IntentCompat.getParcelableExtra(
                        intent,
                        Intent.EXTRA_STREAM,
                        Uri::class.java
                    )
                    if (stream != null) shared.value = stream
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeShare(intent)
    }

    /**
     * These keys must match the ones read back in onCreate, or a pending share is lost when the
     * activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("shared", shared.value)
        outState.putString("sharedText", sharedText.value)
        outState.putBoolean("sharedWhileOut", sharedWhileOut.value)
        outState.putStringArrayList("shareProblems", ArrayList(shareProblems.value))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh launch reads the launch intent. After recreation the same intent would be
        // read again and queue its files a second time, so the share still waiting comes back
        // from the saved state instead.
        if (savedInstanceState == null) takeShare(intent) else savedInstanceState.run {
            shared.value = BundleCompat.getParcelable(this, "shared", Uri::class.java)
            sharedText.value = getString("sharedText")
            sharedWhileOut.value = getBoolean("sharedWhileOut")
            shareProblems.value = getStringArrayList("shareProblems").orEmpty()
        }
        // Bars are transparent and drawn over; the safeDrawingPadding below keeps content clear of
        // them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        ClientId.set("phone", "0.13.0-beta.34", 40L, "android", Build.VERSION.SDK_INT)
        ThumbStore.init(applicationContext)

        val api = HttpApiClient(BackendConfig.BASE_URL)
        val storage = LocalStore(applicationContext)

        // shared and the Lite fields are read inside composition, so setting them from takeShare
        // later recomposes App with the new share.
        setContent {
            UllooTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics { testTagsAsResourceId = true }
                ) {
                    Box(Modifier.safeDrawingPadding()) {
                        App(
                            api = api,
                            store = storage,
                            shared = shared.value,
                            onSharedDone = { shared.value = null },
                            simpleShare = SimpleShare(
                                text = sharedText.value,
                                whileSignedOut = sharedWhileOut.value,
                                problems = shareProblems.value
                            ) {
                                // All three Lite fields are reset together, so text, the
                                // signed-out flag and problems leave the UI at once.
                                sharedText.value = null
                                sharedWhileOut.value = false
                                shareProblems.value = emptyList()
                            }
                        )
                    }
                }
            }
        }
    }
}
