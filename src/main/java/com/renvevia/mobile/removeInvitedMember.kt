package com.renvevia.mobile

import com.renvevia.shared.TeamMember

/** Remove an invited member from the team. */
suspend fun removeInvitedMember(s: Session, member: TeamMember, onChanged: () -> Unit) {
    s.api.removeMember(s.token, member.id)
    // onChanged is skipped if removeMember throws.
    onChanged()
}
