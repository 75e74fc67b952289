/*
 * Runs the pairing flow for a screen. The user scans a QR code or types a code, and once the code
 * has at least six letters or digits a debounced effect fetches a preview. That preview can
 * preselect replacing a screen the code looks like. The pair action claims the pairing through the
 * session's api, and a returned device swaps the form for a success view that hands the device to
 * `onPaired` after a pause. The preview effect, the form and the button all read the same
 * remembered state, and `appMessage` turns failed calls into text while passing on policy and
 * sign-out signals.
 */
package com.renvevia.mobile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.renvevia.shared.ApiException
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.PairPreview
import com.renvevia.shared.ScreenOrigin

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Pairing screen: scan or type a screen's code, name it and pair it. */
@Composable
fun PairScreen(
    onPaired: (DeviceResponse) -> Unit,
    onBack: () -> Unit,
    /** Optional notice shown under the title. */
    message: String? = null,
    /** Override the back-button label. */
    backLabel: String? = null,
) {
    // The ambient session supplies both the api client and the token used by the preview and the
    // claim calls.
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Holds the typed or scanned text in uppercase, separators included; the claim call sends it
    // as is, while the preview uses the cleaned form.
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Cleared at the start of each pair attempt and set only when the claim fails.
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Becomes non-null only after a successful claim, and from then on the whole screen shows the
    // success view.
    var paired by remember { mutableStateOf<DeviceResponse?>(null) }
    // Cleared whenever the cleaned code changes, so it always belongs to the current code or is
    // null.
    var preview by remember { mutableStateOf<PairPreview?>(null) }
    // Confirmed "this is me" — the id to replace — or null (new screen).
    var replaces by remember { mutableStateOf<String?>(null) }
    // Local TV setup walkthrough.
    var showSetup by remember { mutableStateOf(false) }

    // Keeps only letters and digits, so "AB-12 34" becomes "AB1234" (six characters, enough for a
    // preview); keying the effect on this rather than on `code` means typing a separator does not
    // restart it.
    val clean = code.filter(Char::isLetterOrDigit)
    // Debounced live preview as the code is typed.
    LaunchedEffect(clean) {
        // Reset before any check so a stale preview or replace choice never outlives a code
        // change, even when the new code is too short or its lookup fails.
        preview = null
        replaces = null
        // Codes with fewer than six letters or digits never reach the server.
        if (clean.length < 6) return@LaunchedEffect
        val p = try {
            // The delay sits inside the try as the debounce: if `clean` changes within 300 ms the
            // effect is cancelled. The CancellationException that delay throws is not an
            // ApiException, so it escapes the catch and no request is sent.
            delay(300)
            session.api.pairPreview(clean, session.token)
        } catch (e: ApiException) {
            // A failed preview is silent; the form stays without a card and pairing is still
            // possible.
            return@LaunchedEffect
        }
        // Set only after the fetch succeeds, so the card appears only for a code that was still
        // current when its lookup returned.
        preview = p
        // A code that looks like a known screen replaces it by default;
        // the preview's checkbox can undo that, so only a preview that shows it does.
        replaces = p.knownAsId?.takeIf { p.origin != null }
    }

    // Once paired, the function returns early, so neither the scan launcher nor the form is
    // composed.
    paired?.let { device ->
        // Hold a beat so the success confirmation is seen, then hand over.
        LaunchedEffect(device.id) {
            // Keyed on the device id, so recompositions do not restart the 1.5 s wait; if the
            // screen leaves composition first, `onPaired` is not called.
            delay(1500)
            onPaired(device)
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("✓", color = MaterialTheme.colorScheme.primary, fontSize = 64.sp)
            Text(stringResource(R.string.pair_success), style = MaterialTheme.typography.headlineSmall)
            Text(
                device.name,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.pair_success_hint),
                modifier = Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
        return
    }

    // A scan with null contents leaves the code untouched; otherwise the result is uppercased like
    // typed input, and the changed code re-runs the preview effect.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { code = it.uppercase() }
    }

    // Pairing needs no call in flight, a non-blank code, and either a name or a screen to replace;
    // while replacing, the name field is hidden, so for example replaces set with a blank name
    // still enables the button.
    val canPair = !loading && code.isNotBlank() && (name.isNotBlank() || replaces != null)

    // One action, two triggers: the name field's Done key and the button.
    val pair = {
        error = null
        loading = true
        scope.launch {
            // Sends the raw code, the name (even while hidden), the token and the replace target;
            // success sets `paired`, which recomposes into the success view.
            try {
                paired = session.api.claimPairing(code, name, session.token, replaces)
            } catch (e: ApiException) {
                // `appMessage` may also pass on a policy or sign the user out before the text is
                // shown.
                error = appMessage(session, e)
            } finally {
                // Runs on success, failure and cancellation alike, so the button becomes usable
                // again after every attempt.
                loading = false
            }
        }
    }

    // The weighted inner column takes the height left over by the button, so the form scrolls
    // while the button stays on screen.
    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = 8.dp),
        ) {
            // The caller's label wins when given; otherwise the default back text is used.
            TextButton(onClick = onBack) { Text(backLabel ?: stringResource(R.string.back)) }
            Text(stringResource(R.string.pair_title), style = MaterialTheme.typography.headlineSmall)
            // The notice appears only when the caller passes one.
            message?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 8.dp),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Text(
                stringResource(R.string.pair_subtitle),
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
            )

            TextButton(
                onClick = { showSetup = true },
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .testTag("tvsetup-open"),
            ) { Text(stringResource(R.string.tvsetup_title)) }
            // Both callbacks of the guide just close it, and it is shown in place inside the form
            // column.
            if (showSetup) TvSetupGuide({ showSetup = false }, { showSetup = false })

            // The scanner is limited to QR codes, with no prompt text, no beep and the orientation
            // left free.
            OutlinedButton(
                onClick = {
                    scanLauncher.launch(
                        ScanOptions().apply {
                            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            setPrompt("")
                            setBeepEnabled(false)
                            setOrientationLocked(false)
                        },
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.pair_scan)) }

            Text(
                stringResource(R.string.pair_or_type),
                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall,
            )

            // Every edit is uppercased here as well as by the keyboard's capitalization setting,
            // so pasted lowercase text is converted too.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.uppercase() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.pair_code)) },
                placeholder = { Text(stringResource(R.string.pair_code_placeholder)) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Next,
                ),
                singleLine = true,
            )

            // The card shows only when the preview has an origin, which matches the effect's rule
            // that a default replace is set only then, so any preselected replace always has its
            // checkbox on screen.
            preview?.let { p ->
                p.origin?.let { origin ->
                    OriginPreview(origin, p, replaces) { replaces = it }
                }
            }

            // While a screen is being replaced the name is not asked for; the Done key pairs only
            // under the same rule that enables the button.
            if (replaces == null) OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("pair-name"),
                label = { Text(stringResource(R.string.pair_name)) },
                placeholder = { Text(stringResource(R.string.pair_name_placeholder)) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { if (canPair) pair() }),
                singleLine = true,
            )

            // Shows the last claim error until the next attempt clears it.
            error?.let {
                Text(it, modifier = Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error)
            }
        }

        // Anchored below the scrolling form.
        Button(
            onClick = { pair() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 12.dp)
                .testTag("pair-button"),
            enabled = canPair,
        ) {
            // The spinner sits beside the label during a call, when the button is also disabled
            // because `canPair` is false.
            if (loading) CircularProgressIndicator(
                modifier = Modifier.padding(end = 8.dp).size(18.dp),
                strokeWidth = 2.dp,
            )
            Text(stringResource(R.string.pair_button))
        }
    }
}

/**
 * "Is this the screen you mean?": the resolved origin of the screen behind
 * the code, a distance warning, and the choice to replace a screen it looks like.
 */
@Composable
private fun OriginPreview(
    origin: ScreenOrigin,
    preview: PairPreview,
    replaces: String?,
    setReplaces: (String?) -> Unit,
) {
    // Draws the preview card; `replaces` is read and changed only through `setReplaces`, so the
    // caller owns the choice.
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("pair-preview"),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                stringResource(R.string.pair_preview_title),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The icon is decorative and is skipped by accessibility services because its
                // contentDescription is null.
                Icon(imageVector = UIcons.monitor, contentDescription = null, modifier = Modifier.size(20.dp))
                // What opened the screen and its size; a generic label when unknown.
                Text(
                    listOfNotNull(origin.what ?: stringResource(R.string.pair_preview_browser), origin.screen)
                        .joinToString(" · "),
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // An empty location string is treated as no location, so no blank line is drawn.
            val where = Format.originWhere(origin).takeIf { it.isNotEmpty() }
            if (where != null) Text(
                where,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // A positive distance shows a warning; `"%,d"` adds grouping separators in the default
            // locale, so 12345 becomes "12,345" where commas group digits.
            if (preview.farKm > 0) {
                Row(
                    modifier = Modifier.padding(top = 8.dp).testTag("pair-far"),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        imageVector = UIcons.warning,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = KitDaylight.warn,
                    )
                    Text(
                        stringResource(
                            R.string.pair_preview_far,
                            "%,d".format(preview.farKm),
                        ),
                        color = KitDaylight.warn,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // A screen that looks like a known one replaces it only while this box is ticked.
            if (preview.knownAsId != null) {
                Row(
                    modifier = Modifier.padding(top = 8.dp).testTag("pair-known"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The box is ticked only while the chosen id equals this preview's known id;
                    // unticking sets null, which brings back the name field and makes a name
                    // required again.
                    Checkbox(
                        checked = replaces == preview.knownAsId,
                        onCheckedChange = { setReplaces(if (it) preview.knownAsId else null) },
                    )
                    // A missing known name is passed to the string format as an empty string.
                    Text(
                        stringResource(R.string.pair_preview_known, preview.knownAsName ?: ""),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/** The text to show for a failed call, handing a policy on; a lapsed sign-in ends the session. */
internal fun appMessage(session: Session, e: ApiException): String {
    // Any policy carried by the failure is handed to the session before the message is built.
    e.policy?.let(session.onPolicy)
    // An unauthorized failure ends the session but still returns a message for display.
    if (e.isUnauthorized) session.onSignedOut()
    // Used when the exception carries no message of its own.
    return e.message ?: "Something went wrong"
}
