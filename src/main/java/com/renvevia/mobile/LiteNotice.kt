/*
 * Shows a screen for writing a short notice, choosing one of up to four background colours and a
 * language, previewing it on a 16:9 card, and sending it as an announcement. The text, colour,
 * language and a sending flag live in remembered Compose state, and the byte count from LiteRules
 * drives the error styling, the counter and whether the send button is enabled. A tap on send
 * records the language, creates the announcement through the session API in a coroutine, then
 * saves the rendered notice to the phone album before calling onSent. API failures pass any policy
 * to the session, sign out when unauthorized, or show a snackbar.
 */
package com.renvevia.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvevia.shared.ApiException
import kotlinx.coroutines.launch

/** The first four announcement colours, offered as background swatches. */
private val noticeColors = announcementColors.take(4)

/** Lite write-notice screen: one text and colour, sent as an announcement. */
@Composable
fun LiteNotice(draft: String, onSent: () -> Unit, onBack: () -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val langPrefs = LocalLanguagePrefs.current

    // Seeded once from draft; remember has no key, so a later change to draft does not reset what
    // the user has typed.
    var text by remember { mutableStateOf(draft) }
    // Needs at least one entry in noticeColors, since first() throws on an empty list.
    var color by remember { mutableStateOf(noticeColors.first()) }
    var language by remember { mutableStateOf(LanguageChoice.default(langPrefs.recent(), null)) }
    // Stays true while a request is in flight, which disables the send button so one tap cannot
    // send twice.
    var sending by remember { mutableStateOf(false) }

    // Recomputed on every recomposition from the untrimmed text, so leading and trailing spaces
    // count toward the limit even though the sent text is trimmed.
    val bytes = LiteRules.noticeBytes(text)
    // The comparison is strict: a count exactly equal to NOTICE_MAX_BYTES is still allowed, and
    // only one byte more turns tooLong on.
    val tooLong = bytes > LiteRules.NOTICE_MAX_BYTES

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 4.dp)) {
            Text("< " + stringResource(R.string.back))
        }
        Text(stringResource(R.string.lite_write_notice), style = MaterialTheme.typography.headlineSmall)

        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .testTag("lite-notice-text"),
            label = { Text(stringResource(R.string.lite_notice_label)) },
            isError = tooLong,
            minLines = 4,
        )
        // The counter shows bytes against the maximum; once tooLong is true it adds the too-long
        // note after a separator and switches to the error colour.
        Text(
            stringResource(R.string.lite_notice_count, bytes, LiteRules.NOTICE_MAX_BYTES) +
                if (tooLong) " · " + stringResource(R.string.lite_notice_too_long) else "",
            color = if (tooLong) MaterialTheme.colorScheme.error else Ulloo.muted,
            style = MaterialTheme.typography.bodySmall,
        )

        // Colour swatches.
        Row(
            Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The selected swatch is found by string equality with color and gets a 4dp border,
            // while the others get 1dp; parseHex falls back to black if a value cannot be parsed.
            noticeColors.forEach { swatch ->
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(parseHex(swatch, Color.Black))
                        .border(
                            if (swatch == color) 4.dp else 1.dp,
                            Ulloo.gold,
                            CircleShape,
                        )
                        .clickable { color = swatch },
                )
            }
        }

        LanguagePicker(
            value = language,
            onChange = { language = it },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        )

        Text(
            stringResource(R.string.lite_notice_preview),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
        )
        // Preview as a 16:9 card in the chosen colour.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp))
                .background(parseHex(color, Color.Black))
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A blank text is replaced by a single space, so the preview card still lays out one
            // line of text and does not collapse.
            Text(
                text.ifBlank { " " },
                color = Color.White,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
            )
        }

        // The button is enabled only for non-blank text within the byte limit while nothing is
        // being sent. The language is remembered before the request, so a failed send still
        // records it.
        Button(
            onClick = {
                sending = true
                langPrefs.remember(language)
                scope.launch {
                    try {
                        // The trimmed text is sent. The album copy then uses the server's title
                        // and text, falling back to the trimmed local text when the server returns
                        // none, and is drawn in the same colour and white text as the preview.
                        val ad = session.api.createAnnouncement(
                            session.token, text.trim(), color, language,
                        )
                        // Save the rendered notice to the phone album.
                        PhoneAlbum.saveNotice(
                            context, session.store, ad.title, ad.text ?: text.trim(),
                            parseHex(color, Color.Black).toArgb(), Color.White.toArgb(),
                        )
                        // Runs only after the announcement has been created and the album save has
                        // returned.
                        onSent()
                    } catch (e: ApiException) {
                        // Any policy is handed to the session before the unauthorized check, so it
                        // is applied even when the user is signed out next.
                        e.policy?.let { session.onPolicy(it) }
                        // Leaving early skips the snackbar; the finally block still clears the
                        // sending flag.
                        if (e.isUnauthorized) { session.onSignedOut(); return@launch }
                        session.snackbar.showSnackbar(e.message ?: context.getString(R.string.lite_send_failed))
                    } finally {
                        // Runs after success, after a handled failure and after the early return,
                        // so the button is enabled again in each of these cases.
                        sending = false
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 20.dp)
                .heightIn(min = 56.dp)
                .testTag("lite-notice-send"),
            enabled = text.isNotBlank() && !tooLong && !sending,
        ) {
            Text(stringResource(R.string.lite_notice_send))
        }
    }
}
