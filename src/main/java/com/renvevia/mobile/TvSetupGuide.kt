/*
 * Shows a full-screen dialog that walks the user through putting the player on a display. It loads
 * the server config once and keeps the install links and browser player URL in local state. The
 * user first picks a display kind on cards, and the chosen kind id then selects one guide
 * composable that renders numbered steps and buttons. Those buttons open links through an intent
 * helper, or copy a URL to the clipboard. A bottom button closes the dialog from the picker and
 * returns to the picker from any guide.
 */
package com.renvevia.mobile

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvevia.shared.ApiClient
import com.renvevia.shared.TvInstall

/**
 * The first-time "set up your TV" guide: pick the TV kind, get the install steps for it, then pair.
 */
@Composable
internal fun TvSetupGuide(
    transport: Transport,
    player: String,
    onDismiss: () -> Unit,
    onPair: () -> Unit,
) {
    var kind by remember { mutableStateOf<String?>(null) }   // "google" | "fire" | "other" | "computer"
    var inst by remember { mutableStateOf<TvInstall?>(null) }
    var playerUrl by remember { mutableStateOf<String?>(null) }
    // Runs once per entry into the guide. Until fetchInstall returns, every chosen kind shows the
    // placeholder. Until fetchPlayerUrl returns, the computer card is hidden.
    LaunchedEffect(Unit) { inst = transport.fetchInstall(); playerUrl = transport.fetchPlayerUrl() }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Back returns to the kind picker first. It dismisses only from the picker.
        TextButton(onClick = { if (kind != null) kind = null else onDismiss() }) {
            Text(stringResource(R.string.back))
        }
        Text(stringResource(R.string.tvsetup_title), style = MaterialTheme.typography.headlineSmall)

        // Local copy so the step screens receive a non-null TvInstall.
        val apk = inst
        if (kind == null) {
            Text(stringResource(R.string.tvsetup_which), style = MaterialTheme.typography.titleMedium)
            KindCard("google", stringResource(R.string.tvsetup_google), stringResource(R.string.tvsetup_google_sub)) { kind = it }
            KindCard("fire", stringResource(R.string.tvsetup_fire), stringResource(R.string.tvsetup_fire_sub)) { kind = it }
            // The subtitle switches to the browser wording once a player URL is known.
            KindCard("other", stringResource(R.string.tvsetup_other),
                stringResource(if (playerUrl != null) R.string.tvsetup_other_sub_browser else R.string.tvsetup_other_sub)) { kind = it }
            if (playerUrl != null) {
                KindCard("computer", stringResource(R.string.tvsetup_computer), stringResource(R.string.tvsetup_computer_sub)) { kind = it }
            }
        } else if (apk == null) {
            Text("…")
        } else when {
            kind == "google" -> GoogleSteps(apk, player)
            kind == "fire" -> FireSteps(apk, player)
            // "other" without a player URL falls through to the plain text instructions.
            kind == "other" && playerUrl != null -> BrowserSteps(playerUrl!!, onPair)
            kind == "computer" && playerUrl != null -> ComputerSteps(playerUrl!!, player, onPair)
            else -> Text(stringResource(R.string.tvsetup_other_body, player), style = MaterialTheme.typography.bodyLarge)
        }

        // Only the app-install paths get this pair button. Browser and computer steps take onPair
        // themselves.
        if (kind == "google" || kind == "fire") {
            Text(stringResource(R.string.tvsetup_then, player), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
            Button(onClick = onPair, modifier = Modifier.fillMaxWidth().testTag("tvsetup-pair")) {
                Text(stringResource(R.string.tvsetup_pair))
            }
        }
    }
}

/** Where the older guide form gets the install links and the browser player's address: the server's config. */
internal class Transport(private val api: ApiClient) {
    // A failed config load gives an empty install, as in the guide above.
    suspend fun fetchInstall(): TvInstall = runCatching { api.authConfig() }.getOrNull()?.tvInstall ?: TvInstall()

    suspend fun fetchPlayerUrl(): String? = runCatching { api.authConfig() }.getOrNull()?.browserPlayerUrl
}

/**
 * Guides for installing the player on a display: a Google TV / Android TV (Play) install, a
 * Fire TV (Amazon) install, the browser Player, or a computer.
 *
 * The install links and the player URL come from the server config. The flow is two phases:
 * a kind picker, then the selected guide.
 */
@Composable
fun TvSetupGuide(onDismiss: () -> Unit, onPair: () -> Unit) {
    val session = LocalSession.current
    // Stays null only while the config call is running, because the effect always assigns a
    // non-null TvInstall afterwards. The Google and Fire guides therefore show nothing but the
    // Back button until loading ends.
    var inst by remember { mutableStateOf<TvInstall?>(null) }
    // Stays null if the config fails or lacks a browser player URL, and the browser and computer
    // guides then render only the Back button.
    var playerUrl by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the fetch runs once each time the composable enters composition. The state
    // above uses remember and not rememberSaveable, so a recreated dialog fetches the config
    // again.
    LaunchedEffect(Unit) {
        // A failed config load still shows the guides, with an empty install.
        val cfg = runCatching { session.api.authConfig() }.getOrNull()
        playerUrl = cfg?.browserPlayerUrl
        inst = cfg?.tvInstall ?: TvInstall()
    }

    // null = kind picker; otherwise the chosen kind id.
    var kind by rememberSaveable { mutableStateOf<String?>(null) }
    val player = stringResource(R.string.player_name)
    // Turning off the platform width, together with fillMaxSize on the Surface, makes the dialog
    // cover the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxSize()
                .semantics { testTagsAsResourceId = true }
                .testTag("tv-setup"),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Copies the delegated state into locals so the null checks below smart-cast to
                // non-null values.
                val install = inst
                val url = playerUrl
                when (kind) {
                    null -> {
                        // Each card passes its own fixed id back through the lambda, and these ids
                        // must match the branches of the when below.
                        KindCard(
                            "google",
                            stringResource(R.string.tvsetup_google),
                            stringResource(R.string.tvsetup_google_sub),
                        ) { kind = it }
                        KindCard(
                            "fire",
                            stringResource(R.string.tvsetup_fire),
                            stringResource(R.string.tvsetup_fire_sub),
                        ) { kind = it }
                        KindCard(
                            "browser",
                            stringResource(R.string.tvsetup_other),
                            stringResource(R.string.tvsetup_other_sub_browser),
                        ) { kind = it }
                        KindCard(
                            "computer",
                            stringResource(R.string.tvsetup_computer),
                            stringResource(R.string.tvsetup_computer_sub),
                        ) { kind = it }
                    }
                    "google" -> if (install != null) GoogleSteps(install, player)
                    "fire" -> if (install != null) FireSteps(install, player)
                    "browser" -> if (url != null) BrowserSteps(url, onPair)
                    "computer" -> if (url != null) ComputerSteps(url, player, onPair)
                }
                // One button serves both phases: at the picker it dismisses the dialog, and inside
                // a guide it resets kind to null to go back.
                TextButton(onClick = { if (kind == null) onDismiss() else kind = null }) {
                    Text(stringResource(if (kind == null) R.string.close else R.string.back))
                }
            }
        }
    }
}

@Composable
private fun KindCard(kind: String, title: String, sub: String, onSelect: (String) -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(kind) }
            .testTag("tvsetup-kind-$kind"),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, Ulloo.line),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(sub, color = Ulloo.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun Step(n: Int, text: String) {
    Text("$n.  $text", style = MaterialTheme.typography.bodyLarge)
}

@Composable
private fun GoogleSteps(i: TvInstall, player: String) {
    val ctx = LocalContext.current
    var n = 1
    val playOptIn = i.playOptIn
    if (playOptIn != null) {
        Step(n, stringResource(R.string.tvsetup_google_testers, player))
        n++
        i.playGroupUrl?.let { groupUrl ->
            OutlinedButton(onClick = { open(ctx, groupUrl) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.tvsetup_join_group))
            }
        }
        OutlinedButton(onClick = { open(ctx, playOptIn) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.tvsetup_become_tester))
        }
    }
    Step(n, stringResource(R.string.tvsetup_google_install, player)); n++
    Button(
        onClick = { openPlay(ctx, i.playUrl) },
        modifier = Modifier.fillMaxWidth().testTag("tvsetup-play"),
    ) { Text(stringResource(R.string.tvsetup_google_button)) }
    Step(n, stringResource(R.string.tvsetup_google_or, player))
}

@Composable
private fun FireSteps(i: TvInstall, player: String) {
    val ctx = LocalContext.current
    val amazonUrl = i.amazonUrl
    if (amazonUrl != null) {
        Step(1, stringResource(R.string.tvsetup_fire_amazon, player))
        Button(
            onClick = { open(ctx, amazonUrl) },
            modifier = Modifier.fillMaxWidth().testTag("tvsetup-amazon"),
        ) { Text(stringResource(R.string.tvsetup_fire_amazon_button, player)) }
        Text(
            stringResource(R.string.tvsetup_fire_alexa, player),
            color = Ulloo.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    Step(1, stringResource(R.string.tvsetup_fire_1))
    Step(2, stringResource(R.string.tvsetup_fire_2))
    val shortUrl = i.shortUrl
    val code = i.downloaderCode
    val host = shortUrl?.removePrefix("https://")?.removePrefix("http://")
    // A code takes priority as step 3, and the address is then offered as a secondary hint. With
    // no code, the address itself becomes step 3. With neither, the numbering jumps from 2 to 4.
    if (code != null) {
        Step(3, stringResource(R.string.tvsetup_fire_3_code))
        Text(code, fontSize = 40.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp,
            modifier = Modifier.testTag("tvsetup-code"))
        if (host != null) {
            Text(stringResource(R.string.tvsetup_fire_or_address, host), style = MaterialTheme.typography.bodyMedium)
        }
    } else if (host != null) {
        Step(3, stringResource(R.string.tvsetup_fire_3_address))
        Text(host, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("tvsetup-short"))
    }
    if (shortUrl != null) {
        // Copies the full URL with its scheme, not the stripped host shown above.
        TextButton(onClick = { copyText(ctx, shortUrl) }) { Text(stringResource(R.string.tvsetup_copy)) }
    }
    Step(4, stringResource(R.string.tvsetup_fire_4, player))
    Text(stringResource(R.string.tvsetup_fire_tip), color = Ulloo.muted, style = MaterialTheme.typography.bodySmall)
}

private fun open(ctx: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the context is not an Activity. If
    // no app can handle the URL, the exception is swallowed and the tap does nothing.
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) { }
}

private fun openPlay(ctx: Context, url: String) {
    try {
        // setPackage limits the intent to the Play Store app. On devices without it, the catch
        // retries with an unrestricted view intent through open.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.android.vending")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
        open(ctx, url)
    }
}

internal fun copyText(ctx: Context, text: String) {
    // The service lookup can return null, and in that case nothing is copied. The clip uses a
    // fixed label, and only its text matters to the paste target.
    val cm = ctx.getSystemService(ClipboardManager::class.java)
    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("UllooTV", text))
}

/** Strips the scheme and a leading `www.` for display. */
private fun shortUrl(url: String): String =
    url.removePrefix("https://").removePrefix("http://").removePrefix("www.")

@Composable
private fun BrowserSteps(url: String, onPair: () -> Unit) {
    val ctx = LocalContext.current
    Step(1, stringResource(R.string.tvsetup_browser_1))
    Step(2, stringResource(R.string.tvsetup_browser_2))
    // The short form is for reading only: the copy button and the pairing flow still use the full
    // URL.
    val short = shortUrl(url)
    Text(short, fontSize = 22.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 24.dp).testTag("tvsetup-player-url"))
    TextButton(onClick = { copyText(ctx, url) }) {
        Text(stringResource(R.string.tvsetup_copy))
    }
    Step(3, stringResource(R.string.tvsetup_browser_3))
    // Pairing is handed to the caller's onPair, and this guide does not close the dialog itself.
    Button(onClick = onPair, modifier = Modifier.fillMaxWidth().testTag("tvsetup-pair")) {
        Text(stringResource(R.string.pair_button))
    }
    Step(4, stringResource(R.string.tvsetup_browser_4))
    // The warning box draws its colors from the shared theme objects to set the browser player's
    // limits apart from the numbered steps.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("tvsetup-player-limits"),
        shape = RoundedCornerShape(16.dp),
        color = KitDaylight.warnSoft,
        border = BorderStroke(1.dp, Ulloo.warnLine),
    ) {
        Text(
            stringResource(R.string.tvsetup_browser_limits),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(16.dp),
        )
    }
}

@Composable
private fun ComputerSteps(url: String, player: String, onPair: () -> Unit) {
    val ctx = LocalContext.current
    Text(stringResource(R.string.tvsetup_computer_intro), color = Ulloo.muted)
    Text(stringResource(R.string.tvsetup_computer_pc), style = MaterialTheme.typography.titleMedium)
    Step(1, stringResource(R.string.tvsetup_computer_pc_1))
    val short = shortUrl(url)
    Text(short, fontSize = 20.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 24.dp))
    TextButton(onClick = { copyText(ctx, url) }) { Text(stringResource(R.string.tvsetup_copy)) }
    Button(onClick = onPair, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.pair_button)) }
    Step(2, stringResource(R.string.tvsetup_computer_pc_2, player))
    Step(3, stringResource(R.string.tvsetup_computer_pc_3, player))
    Step(4, stringResource(R.string.tvsetup_computer_pc_4))
    Text(stringResource(R.string.tvsetup_computer_kiosk),
        style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
    Step(1, stringResource(R.string.tvsetup_computer_kiosk_1))
    // The full URL is passed as the format argument so that the string resource can embed it in
    // the kiosk instruction.
    Step(2, stringResource(R.string.tvsetup_computer_kiosk_2, url))
    Step(3, stringResource(R.string.tvsetup_computer_kiosk_3, player))
    Text(stringResource(R.string.tvsetup_computer_note), color = Ulloo.muted,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.testTag("tvsetup-computer-note"))
}
