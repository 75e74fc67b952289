package com.renvevia.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renvevia.shared.ApiException
import com.renvevia.shared.TeamInvite

/**
 * Sends the invite and reports what happened.
 *
 * Tries the invite-link flow; on a 400 falls back to adding the member directly with a temporary
 * password that is stored for display. Any other error is rethrown. When a link invite succeeds,
 * the emailed flag and the invite link are stored, and if no email was requested the link is
 * copied to the clipboard. The sending flag is always cleared afterwards.
 */
suspend fun sendInvite(
  session: Session,
  sendEmail: Boolean,
  context: Context,
  copied: String,
  emailState: MutableState<String>,
  roleState: MutableState<String>,
  passwordState: MutableState<String?>,
  emailedState: MutableState<Boolean?>,
  linkState: MutableState<String?>,
  sendingState: MutableState<Boolean>,
) {
  try {
    val result: TeamInvite? =
        try {
          session.api.inviteByLink(
              session.token,
              emailState.value.trim(),
              roleState.value,
              sendEmail,
          )
        } catch (error: ApiException) {
          // Only a 400 triggers the direct-add fallback; any other API error propagates after the
          // finally block clears sending.
          if (error.statusCode != 400) throw error
          val tempPassword = Format.tempPassword()
          session.api.invite(session.token, emailState.value.trim(), tempPassword, roleState.value)
          // Set only after the direct add returns, so a failed add leaves no password shown.
          passwordState.value = tempPassword
          // A null result marks the fallback path, so the emailed and link state stay unchanged.
          null
        }
    if (result != null) {
      if (!sendEmail) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Invite", result.inviteUrl))
        Toast.makeText(context, copied, Toast.LENGTH_SHORT).show()
      }
      emailedState.value = result.emailed
      linkState.value = result.inviteUrl
    }
  } finally {
    // Runs on success and on any thrown error, so sending never stays true.
    sendingState.value = false
  }
}
