/*
 * Renders one pending team invite as a row: a mail icon, the address on one line, and a line of
 * role, not-joined status and optional expiry, above three action buttons. Resend and copy link
 * run their helpers through session.run on the given scope, each passing onChanged so the caller
 * can refresh. Withdraw has two paths. With undo on for "member", it goes through
 * session.removeWithUndo. Otherwise it writes the member into the shared withdrawing state, and
 * the caller confirms the withdrawal.
 */
package com.renvevia.mobile

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvevia.shared.TeamMember
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/** One pending invite: address, role and expiry, plus resend / copy link / withdraw actions. */
@Composable
internal fun InvitesSentRowContent(
    member: TeamMember,
    zone: ZoneId,
    session: Session,
    scope: CoroutineScope,
    context: Context,
    onChanged: () -> Unit,
    copied: String,
    withdrawing: MutableState<TeamMember?>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(
                start = 16.dp,
                top = 12.dp,
                end = 8.dp,
                bottom = 4.dp,
            )
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(36.dp, true) {
                Icon(Icons.Outlined.Email, contentDescription = null)
            }
            // weight(1f) gives the text column all width left after the icon, so a long address
            // ellipsizes instead of pushing the row wider.
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            ) {
                Text(
                    member.email,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val role = roleName(member.role)
                val notJoined = stringResource(R.string.team_not_joined)
                // When inviteExpiresAt is null this stays null and the second line ends after the
                // not-joined text.
                val expires = member.inviteExpiresAt?.let {
                    " · " + stringResource(R.string.team_link_until, Format.eventTime(it, zone))
                }
                // With role text R and not-joined text N, an invite with an expiry shows "R · N ·
                // " plus the until text, and one without shows just "R · N".
                Text(
                    role + " · " + notJoined + (expires ?: ""),
                    color = Ulloo.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Strings used inside click handlers are resolved here because stringResource can only be
        // called during composition, not from the onClick lambdas.
        val resent = stringResource(R.string.team_resent, member.email)
        // "%s" is kept as a placeholder so the link can be filled in later
        val link = stringResource(R.string.invite_link_message, "%s")
        Row(Modifier.padding(start = 40.dp)) {
            TextButton(onClick = {
                // An e-mailed invite says so; otherwise its URL fills the "%s" kept in link and goes
                // to the share sheet. If resendInvite throws, onChanged is skipped.
                session.run(scope) { resendInviteAndShare(session, member, resent, context, link, onChanged) }
            }) {
                Text(stringResource(R.string.team_resend))
            }
            TextButton(onClick = {
                session.run(scope) { copyInviteUrl(session, member, context, copied, onChanged) }
            }) {
                Text(stringResource(R.string.invite_copy_link))
            }
            TextButton(onClick = {
                if (session.undoFor("member")) {
                    session.removeWithUndo(
                        scope,
                        "member:" + member.id,
                        context.getString(R.string.kit_invite_withdrawn, member.email),
                        context.getString(R.string.lite_undo),
                    ) {
                        // onChanged runs only after the invite is removed, so the caller refreshes
                        // after the server change.
                        removeSentInvite(session, member, onChanged)
                    }
                } else {
                    // undo is off: ask for confirmation first
                    withdrawing.value = member
                }
            }) {
                Text(stringResource(R.string.team_withdraw))
            }
        }
    }
}
