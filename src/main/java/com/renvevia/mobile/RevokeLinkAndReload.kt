/*
 * Revokes a guest link by its token, then reloads the event loader; the reload runs only if the
 * revoke call returns.
 */
package com.renvevia.mobile

import com.renvevia.shared.GuestLink
import com.renvevia.shared.VenueEvent

suspend fun revokeLinkAndReload(session: Session, event: VenueEvent, link: GuestLink, loader: Loader<VenueEvent>) {
    session.api.revokeGuestLink(session.token, event.id, link.token)
    loader.reload()
}
