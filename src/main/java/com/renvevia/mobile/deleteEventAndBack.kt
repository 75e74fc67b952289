package com.renvevia.mobile

import com.renvevia.shared.VenueEvent

// Delete this event, then go back.
suspend fun deleteEventAndBack(session: Session, event: VenueEvent, onBack: () -> Unit) {
    session.api.deleteEvent(session.token, event.id)
    // Runs only after the delete returns; if it throws, navigation is skipped.
    onBack()
}
