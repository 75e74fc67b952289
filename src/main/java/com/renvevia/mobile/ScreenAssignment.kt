package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.VenueEvent

/**
 * Assigns the screen to the event or removes it from the event,
 * then reloads the event.
 */
internal suspend fun setScreenAssigned(
    on: Boolean,
    session: Session,
    event: VenueEvent,
    response: DeviceResponse,
    loader: Loader<VenueEvent>,
) {
    if (on) {
        session.api.assignScreen(session.token, event.id, response.id)
    } else {
        session.api.unassignScreen(session.token, event.id, response.id)
    }
    // Reload runs only after the assign or unassign call returns; if that call throws, nothing is
    // reloaded.
    loader.reload()
}
