/*
 * Renders the body of a team member's role editor as a composable lambda object, with one radio
 * card per role and an action row beneath them. The class keeps no state of its own: each role tap
 * writes the chosen key into roleState, and the action buttons write the member into the shared
 * settingPasswordState or removingState values the caller passed in. Both actions clear
 * editingState first. Removal goes through the session's undo path only when
 * session.undoFor("member") returns true.
 */
package com.renvevia.mobile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvevia.shared.TeamMember
import kotlinx.coroutines.CoroutineScope

/** A team member's role editor body: radio cards for role selection, plus the inline
     *  "Set password" / "Remove" actions. Selection writes [roleState]. */
    internal class TeamMemberRowContent(
        private val roleState: MutableState<String>,
        private val member: TeamMember,
        private val session: Session,
        private val scope: CoroutineScope,
        private val context: Context,
        private val team: Loader<List<TeamMember>>,
        private val settingPasswordState: MutableState<TeamMember?>,
        private val editingState: MutableState<TeamMember?>,
        private val removingState: MutableState<TeamMember?>,
    ) : @Composable () -> Unit {
        /**
         * Reading roleState.value here ties the radios to that state, so any write from a card
         * recomposes them and moves the selection.
         */
        @Composable
        override fun invoke() {
            // Three selectable cards (Admin / Content creator / Viewer),
            // each a radio row with a bold label on top of muted
            // description text. Tapping anywhere on a card picks the role.
            val roles = listOf("admin", "content_creator", "viewer")
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each key is the raw string written to roleState and is also the argument given
                // to roleName and roleDescription for the card's text.
                for (r in roles) {
                    // The row's clickable and the RadioButton's onClick write the same key, so a
                    // tap on the button or on the text gives the same result.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { roleState.value = r }
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Selection is plain string equality, so if roleState holds something
                        // other than the three keys, for example an empty or unknown role, no
                        // radio is shown as selected.
                        RadioButton(
                            selected = roleState.value == r,
                            onClick = { roleState.value = r },
                        )
                        Column(
                            modifier = Modifier.padding(top = 12.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                roleName(r),
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                roleDescription(r),
                                color = Ulloo.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // Set-password and remove actions on a second line.
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Dropping the member from editingState while handing it to
                    // settingPasswordState leaves the two states from naming the same member
                    // together.
                    TextButton(
                        onClick = {
                            settingPasswordState.value = member
                            editingState.value = null
                        },
                    ) { Text(stringResource(R.string.team_set_password)) }
                    // editingState is cleared before the branch, so it ends up null whether the
                    // removal uses undo or is handed to removingState.
                    KitTextButton(
                        icon = UIcons.personRemove,
                        text = stringResource(R.string.team_remove),
                        onClick = {
                            editingState.value = null
                            if (session.undoFor("member")) {
                                // Strings are fetched with context.getString because
                                // stringResource is composable and cannot run inside onClick. The
                                // undo key joins the prefix and id, so a member with id 42 gives
                                // "member:42". The removal itself only runs inside the trailing
                                // lambda, and removeWithUndo decides when it is called.
                                session.removeWithUndo(scope, "member:${member.id}", context.getString(R.string.kit_member_removed, member.email), context.getString(R.string.lite_undo)) {
                                    // The team reloads after the removal, so the shown list keeps
                                    // in step with the server.
                                    removeTeamMember(session, member, team)
                                }
                            } else removingState.value = member
                        },
                        tone = KitTone.Danger,
                    )
                }
            }
        }
    }
