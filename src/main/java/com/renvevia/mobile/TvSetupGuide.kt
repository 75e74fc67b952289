package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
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
