/*
 * Removes the member through the session API, then reloads the team loader.
 */
package com.renvevia.mobile

import com.renvevia.shared.TeamMember

internal suspend fun removeTeamMember(session: Session, member: TeamMember, team: Loader<List<TeamMember>>) {
    session.api.removeMember(session.token, member.id)
    team.reload()
}
