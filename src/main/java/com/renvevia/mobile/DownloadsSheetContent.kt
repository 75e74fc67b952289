/*
 * Draws a full-screen, scrollable sheet for editing download settings and returns the result
 * through callbacks. Every editing card shares the one MutableState d, so an edit made in any card
 * is seen by the other cards and by the save button on the next recomposition. The time card
 * writes each pick into d by copying the whole settings value rather than changing it in place.
 * Saving builds the final settings from d.value plus the from and to values, then calls onSave
 * before onDismiss.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.DownloadSettings

/**
 * Holds no state of its own: the caller owns d and decides through ok whether saving is allowed.
 */
internal class DownloadsSheetContent(
    private val onSave: (DownloadSettings) -> Unit,
    private val from: String?,
    private val to: String?,
    private val onDismiss: () -> Unit,
    private val ok: Boolean,
    private val d: MutableState<DownloadSettings>,
) {
    /**
     * Because the class defines invoke as an operator, an instance is called like a function
     * inside composition to emit the sheet.
     */
    @Composable
      operator fun invoke() {
        Column(
          modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          // The weight of 1 gives the title all remaining width, which pushes the close button to
          // the trailing edge.
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
              text = stringResource(R.string.downloads_title),
              modifier = Modifier.weight(1.0f),
              style = MaterialTheme.typography.titleLarge,
            )
            // Closing only calls onDismiss, so nothing is saved and any edits remain only in d.
            KitIconButton(
              UIcons.close,
              stringResource(R.string.close),
              KitTone.Neutral,
              onDismiss,
              Modifier.testTag("downloads-close"),
            )
          }
          Text(
            text = stringResource(R.string.downloads_who),
            color = Ulloo.muted,
          )
          Card(modifier = Modifier.fillMaxWidth()) {
            DownloadsFirstCardContent(
              d=this@DownloadsSheetContent.d,
            )
          }
          Card(modifier = Modifier.fillMaxWidth()) {
            // Both callbacks are remembered without keys, so the same lambda instances are reused
            // across recompositions of this call site.
            DownloadsTimeCardContent(
              from=this@DownloadsSheetContent.from,
              to=this@DownloadsSheetContent.to,
              onFrom=remember {
                 { it: String ->
                  this@DownloadsSheetContent.d.value=this@DownloadsSheetContent.d.value.copy(
                    downloadWindowStart = it
                  )
                  kotlin.Unit
                }
              }
              ,
              onTo=remember {
                 { it: String ->
                  this@DownloadsSheetContent.d.value=this@DownloadsSheetContent.d.value.copy(
                    downloadWindowEnd = it
                  )
                  kotlin.Unit
                }
              }
              ,
            )
          }
          Card(modifier = Modifier.fillMaxWidth()) {
            DownloadsThirdCardContent(
              d=this@DownloadsSheetContent.d,
            )
          }
          Card(modifier = Modifier.fillMaxWidth()) {
            DownloadsFourthCardContent(
              d=this@DownloadsSheetContent.d,
            )
          }
          // The click lambda is rebuilt only when onSave, from, to or onDismiss change, and it
          // reads d.value at click time. The saved window comes from the from and to parameters.
          // For example, from = null and to = "05:30" saves 01:00 to 05:30.
          Button(
            onClick = remember(onSave, from, to, onDismiss) {
              {
                // Unpicked times fall back to the default download window
                onSave(
                  d.value.copy(
                    downloadWindowStart = from ?: "01:00",
                    downloadWindowEnd = to ?: "06:00",
                  )
                )
                // onDismiss runs after onSave, so the caller receives the settings before the
                // sheet closes.
                onDismiss()
              }
            },
            modifier = Modifier
              .fillMaxWidth()
              .heightIn(min = 48.dp)
              .testTag("downloads-save"),
            enabled = ok,
          ) {
            // When ok is false the button is disabled, so this label shows but onSave cannot fire.
            DownloadsSaveLabel()
          }
        }
      }
}
