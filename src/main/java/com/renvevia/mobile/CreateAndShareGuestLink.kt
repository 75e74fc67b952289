/*
 * Creates a labelled guest link for an event, reloads the event loader, then shares the returned
 * URL; a failed create skips both later steps.
 */
package com.renvevia.mobile

import android.content.Context
import com.renvevia.shared.VenueEvent

suspend fun createAndShareGuestLink(session: Session, event: VenueEvent, label: String, loader: Loader<VenueEvent>, context: Context) {
    val made = session.api.createGuestLink(session.token, event.id, label)
    loader.reload()
    share(context, made.url)
}
