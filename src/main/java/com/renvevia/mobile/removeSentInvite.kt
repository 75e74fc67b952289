/*
 * Deletes the invite through the member-removal call, then reports the change.
 */
package com.renvevia.mobile

import com.renvevia.shared.TeamMember

/** Delete a sent invitation. */
suspend fun removeSentInvite(s: Session, member: TeamMember, onChanged: () -> Unit) {
    s.api.removeMember(s.token, member.id)
    // Runs only if removeMember returns without throwing.
    onChanged()
}
