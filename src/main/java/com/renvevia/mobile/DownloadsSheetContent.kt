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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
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
            DownloadsDaysCardContent(
              d=d,
            )
          }
          Card(modifier = Modifier.fillMaxWidth()) {
            // Both callbacks are remembered without keys, so the same lambda instances are reused
            // across recompositions of this call site.
            DownloadsTimeCardContent(
              from=from,
              to=to,
              onFrom=remember {
                 { it: String ->
                  d.value=d.value.copy(
                    quietFrom = it
                  )
                }
              }
              ,
              onTo=remember {
                 { it: String ->
                  d.value=d.value.copy(
                    quietTo = it
                  )
                }
              }
              ,
            )
          }
          Card(modifier = Modifier.fillMaxWidth()) {
            DownloadsSpeedCardContent(
              d=d,
            )
          }
          Card(modifier = Modifier.fillMaxWidth()) {
            DownloadsShareCardContent(
              d=d,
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
                    quietFrom = from ?: "01:00",
                    quietTo = to ?: "06:00",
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
            ComposableSingletonsDownloadsSheet.saveLabel(this)
          }
        }
      }
}

/** How many days ahead screens download, and whether they keep quiet hours. */
@Composable
private fun DownloadsDaysCardContent(d: MutableState<DownloadSettings>) {
  Column(Modifier.padding(14.dp)) {
    ChipChoice(R.string.downloads_days, R.string.downloads_days_desc, listOf(1, 3, 7), d.value.days, { n ->
      if (n == 1) stringResource(R.string.downloads_one_day) else stringResource(R.string.downloads_n_days, n)
    }) { d.value = d.value.copy(days = it) }
    SettingRow(stringResource(R.string.downloads_quiet), stringResource(R.string.downloads_quiet_desc)) {
      Switch(d.value.quietHours, { d.value = d.value.copy(quietHours = it) })
    }
  }
}

/** The quiet hours' start and end. */
@Composable
private fun DownloadsTimeCardContent(from: String?, to: String?, onFrom: (String) -> Unit, onTo: (String) -> Unit) {
  Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
    TimeField(stringResource(R.string.start), from ?: "01:00", onFrom, Modifier.weight(1f))
    Text(stringResource(R.string.downloads_to), Modifier.padding(horizontal = 8.dp))
    TimeField(stringResource(R.string.end), to ?: "06:00", onTo, Modifier.weight(1f))
  }
}

/** A cap on download speed; 0 means none. */
@Composable
private fun DownloadsSpeedCardContent(d: MutableState<DownloadSettings>) {
  Column(Modifier.padding(14.dp)) {
    ChipChoice(R.string.downloads_speed, R.string.downloads_speed_desc, listOf(0, 10, 50), d.value.speedLimitMbps, { mbps ->
      if (mbps == 0) stringResource(R.string.downloads_no_limit) else stringResource(R.string.downloads_mbps, mbps)
    }) { d.value = d.value.copy(speedLimitMbps = it) }
  }
}

/** Whether screens pass files to each other instead of each downloading them. */
@Composable
private fun DownloadsShareCardContent(d: MutableState<DownloadSettings>) {
  Column(Modifier.padding(14.dp)) {
    SettingRow(stringResource(R.string.downloads_share), stringResource(R.string.downloads_share_desc)) {
      Switch(d.value.shareBetweenTvs, { d.value = d.value.copy(shareBetweenTvs = it) })
    }
  }
}

/** A setting picked from a few values, as chips under its name. */
@Composable
private fun ChipChoice(title: Int, desc: Int, options: List<Int>, selected: Int, label: @Composable (Int) -> String, onPick: (Int) -> Unit) {
  Text(stringResource(title), fontWeight = FontWeight.SemiBold)
  Text(stringResource(desc), color = Ulloo.muted, style = MaterialTheme.typography.bodySmall)
  Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    options.forEach { n -> FilterChip(selected == n, { onPick(n) }, label = { Text(label(n)) }) }
  }
}
