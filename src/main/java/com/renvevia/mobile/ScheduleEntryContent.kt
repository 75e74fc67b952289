/*
 * Shows a schedule entry as a confirm item titled by the screen.
 */
package com.renvevia.mobile

import androidx.compose.runtime.Composable
import com.renvevia.shared.ScheduleEntry
import java.time.ZoneId

@Composable
internal fun ScheduleEntryContent(
    screen: String,
    entry: ScheduleEntry,
    zone: ZoneId,
    playlistNames: Loader<Map<String, String>>,
) {
    // Null times pass as empty strings; unloaded or unknown playlist ids fall back to entry.name.
    ConfirmItem(
        screen,
        "${Format.clockRange(entry.startsAt ?: "", entry.endsAt ?: "", zone)} · ${playlistNames.data?.get(entry.playlistId) ?: entry.name}",
    )
}
