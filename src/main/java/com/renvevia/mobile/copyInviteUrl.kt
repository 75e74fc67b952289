package com.renvevia.mobile

import android.widget.Toast
import com.renvevia.shared.TeamMember

/** Copy the invitation link to the clipboard. */
suspend fun copyInviteUrl(
    s: Session,
    member: TeamMember,
    ctx: android.content.Context,
    copied: String,
    onChanged: () -> Unit,
) {
    // sendEmail = false: only the link is wanted, not another e-mail.
    val r = s.api.resendInvite(s.token, member.id, sendEmail = false)
    val clipboard = ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
        as android.content.ClipboardManager
    // Replaces whatever was on the clipboard.
    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Invite", r.inviteUrl))
    Toast.makeText(ctx, copied, Toast.LENGTH_SHORT).show()
    onChanged()
}
