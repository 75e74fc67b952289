/*
 * Renders the row of follow-up buttons shown after an invite goes out, as a composable function
 * object built from the invite's outcome. An emailed invite gets Share via… and Copy link. An
 * unemailed one gets Copy link and a Done button that runs onDone.
 */
package com.renvevia.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class InviteSentActions(
  private val emailed: Boolean,
  private val context: Context,
  private val message: String,
  private val link: String,
  private val onDone: () -> Unit,
) : @Composable (
  Composer?,
  Int
) -> Unit {
  @Composable
  public override fun invoke(
    composer: Composer?,
    changed: Int,
  ) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.padding(top = 4.dp),
      ) {
        // Share appears only for emailed invites and Done only for unemailed ones, so exactly one
        // of them sits beside Copy link.
        if (emailed) {
          TextButton(onClick = { share(context, message) }) { Text("Share via…") }
        }
        // The copied text is the link alone, not the share message.
        TextButton(onClick = {
          val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
          clipboard.setPrimaryClip(ClipData.newPlainText("Invite", link))
          Toast.makeText(context, R.string.invite_link_copied, Toast.LENGTH_SHORT).show()
        }) { Text("Copy link") }
        if (!emailed) TextButton(onClick = onDone) { Text("Done") }
      }
  }
}
