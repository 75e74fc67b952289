/*
 * Shows one venue event as a confirm item titled by its name.
 */
package com.renvevia.mobile

import androidx.compose.runtime.Composable
import com.renvevia.shared.VenueEvent
import java.time.ZoneId

@Composable
internal fun EventDetailConfirmContent(
    event: VenueEvent,
    zone: ZoneId,
) {
    // Subtitle: kind label, then start → end, both formatted in the given zone.
    ConfirmItem(
        event.name,
        "${eventKindLabel(event.kind)} · ${Format.eventTime(event.startsAt, zone)} → ${Format.eventTime(event.endsAt, zone)}",
    )
}
