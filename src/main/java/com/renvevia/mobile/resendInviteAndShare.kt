package com.renvevia.mobile

import androidx.compose.material3.SnackbarHostState
import com.renvevia.shared.TeamMember

/** Re-send an invitation; if it wasn't e-mailed, share its link instead. */
suspend fun resendInviteAndShare(
    s: Session,
    member: TeamMember,
    resent: String,
    ctx: android.content.Context,
    shareText: String,
    onChanged: () -> Unit,
) {
    val r = s.api.resendInvite(s.token, member.id)
    // Every "%s" in shareText becomes the link; onChanged runs after either branch.
    if (r.emailed) s.snackbar.showSnackbar(resent)
    else share(ctx, shareText.replace("%s", r.inviteUrl))
    onChanged()
}
