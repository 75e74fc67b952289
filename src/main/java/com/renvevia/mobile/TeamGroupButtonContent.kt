/*
 * Wires the role editor's confirm action into a TextButton that hosts the caller's row content.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.renvevia.shared.TeamMember

import kotlinx.coroutines.CoroutineScope

// Confirm button of the role editor: saves the chosen role, reloads the team and closes the editor.
@Composable
internal fun TeamGroupButtonContent(
    session: Session,
    scope: CoroutineScope,
    member: TeamMember,
    roleState: MutableState<String>,
    team: Loader<List<TeamMember>>,
    editingState: MutableState<TeamMember?>,
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered per session, scope, member, role state and team; roleState.value is read only on
    // click, so the latest selection is sent.
    val updateRole: () -> Unit = remember(session, scope, member, roleState, team) {
        {
            session.run(scope) {
                session.api.setRole(session.token, member.id, roleState.value)
                // Reloads only after setRole, so the fetched list shows the new role.
                team.reload()
            }
            editingState.value = null
        }
    }
    TextButton(
        updateRole,
        content = content
    )
}
