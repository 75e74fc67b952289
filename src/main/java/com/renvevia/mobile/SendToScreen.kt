/*
 * Builds a dialog that sends either a typed note or a picked image or video to the screen named by
 * target, for a chosen number of minutes or until stopped. Each input lives in its own remembered
 * MutableState, and those state objects, not their current values, go to
 * SendToScreenConfirmButton, so the button reads whatever is current at the moment it is tapped. A
 * non-blank note and a picked file exclude each other, and the language and colour pickers show
 * only while no file is picked.
 */
package com.renvevia.mobile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Shows the send dialog for target, passing publish, localSend and the callbacks on to the confirm
 * button; passing a non-null localSend also drops every duration whose minutes are not positive.
 */
@Composable
fun SendToScreenDialog(
    target: String,
    publish: suspend (String, Int) -> Unit,
    onDismiss: () -> Unit,
    onSent: () -> Unit = {},
    // Over Wi-Fi: the note's text (null when a file is picked), colour, language, file and minutes.
    localSend: (suspend (String?, String, String, Uri?, Int) -> Unit)? = null,
    // When not null: the dialog opens with this file already picked.
    initialUri: Uri? = null,
) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val zone = rememberZone()
    // Each entry is a label and a minute count; with localSend set, only entries above zero stay,
    // so the until-stopped choice disappears over Wi-Fi, and the list is rebuilt only when zone or
    // localSend changes.
    val durations = remember(zone, localSend) {
        Format.sendDurations(zone).filter { localSend == null || it.second > 0 }
    }

    val prefs = LocalLanguagePrefs.current
    // Held as states so that the send button reads what is current when tapped.
    val textState = remember { mutableStateOf("") }
    val bgState = remember { mutableStateOf(announcementColors.first()) }
    val languageState = remember { mutableStateOf(LanguageChoice.default(prefs.recent(), null)) }
    val uriState = remember { mutableStateOf(initialUri) }
    // Starts at 15 minutes; if no duration entry has 15, no chip is selected and durationLabel
    // falls back to an empty string.
    val minutesState = remember { mutableStateOf(15) }
    val sendingState = remember { mutableStateOf(false) }
    var text by textState
    var bg by bgState
    var language by languageState
    var uri by uriState
    val minutes by minutesState
    val sending by sendingState

    // A cancelled picker returns null, which leaves any earlier pick in place.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        if (it != null) uri = it
    }
    val fileName = uri?.let { describe(context, it).first }
    // Lowercased so the label reads inside a sentence, for example a chip labelled "1 Hour" with
    // minutes 60 gives "1 hour".
    val durationLabel = durations.firstOrNull { it.second == minutes }?.first?.lowercase() ?: ""
    // Minutes of zero or below pick the until-stopped wording, which leaves out the duration.
    val doneLabel =
        if (minutes > 0) stringResource(R.string.send_done_for, target, durationLabel)
        else stringResource(R.string.send_done_until_stopped, target)

    // Outside taps and back presses are ignored while sending, so the dialog cannot close
    // mid-send.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text(stringResource(R.string.send_title, target)) },
        text = {
            Column {
                Text(
                    stringResource(R.string.send_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    text,
                    {
                        text = it
                        // A non-blank note clears the picked file, so only one of the two is ever
                        // set; whitespace alone keeps the file.
                        if (it.isNotBlank()) uri = null
                    },
                    label = { Text(stringResource(R.string.send_placeholder)) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    minLines = 2,
                )
                // The language and colour choices apply only to a text note, so they are hidden
                // once a file is picked.
                if (uri == null) {
                    LanguagePicker(
                        language,
                        { language = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )

                    Row(
                        Modifier.padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The selected swatch gets a 3 dp border and the others 1 dp; a colour
                        // that does not parse is drawn black.
                        announcementColors.forEach { color ->
                            Box(
                                Modifier
                                    .size(30.dp)
                                    .clip(CircleShape)
                                    .background(parseHex(color, Color.Black))
                                    .border(
                                        if (color == bg) 3.dp else 1.dp,
                                        MaterialTheme.colorScheme.primary,
                                        CircleShape,
                                    )
                                    .clickable { bg = color },
                            )
                        }
                    }
                }
                // Only images and videos can be picked.
                OutlinedButton(onClick = { pickMedia.launch(arrayOf("image/*", "video/*")) }, modifier = Modifier.padding(top = 10.dp)) {
                    FileNameLabel(fileName)
                }
                // Warn about the picked file's size before it goes over Wi-Fi.
                val pickedUri = uri
                // The local pickedUri gives a stable value to test for null, which the delegated
                // uri property cannot provide.
                if (localSend != null && pickedUri != null) {
                    // Keyed on pickedUri, so the size is looked up once per picked file rather
                    // than on every recomposition.
                    WifiMediaWarning(remember(pickedUri) { sizeOf(context, pickedUri) }, modifier = Modifier.padding(top = 8.dp))
                }
                Text(
                    stringResource(R.string.send_how_long),
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(top = 12.dp),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Writes through minutesState because minutes is a read-only delegate.
                    durations.forEach { (label, m) ->
                        FilterChip(minutes == m, { minutesState.value = m }, label = { Text(label) })
                    }
                }
            }
        },
        // Over Wi-Fi the send goes straight to the screen; otherwise the file or note is uploaded
        // first and its id published.
        confirmButton = {
            SendToScreenConfirmButton(
                session, scope, doneLabel, localSend, prefs, onSent, onDismiss, context, publish,
                sendingState, uriState, textState, languageState, bgState, minutesState,
            )()
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !sending) { Text(stringResource(R.string.cancel)) } },
    )
}

/** The picked file's name, or the call to pick one. */
@Composable
private fun FileNameLabel(fileName: String?) {
    // With no file picked, the button asks for one instead.
    Text(fileName ?: stringResource(R.string.send_pick_file))
}
