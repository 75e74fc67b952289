/*
 * Builds the invite-teammate flow in Compose. A form collects an email address and one of three
 * roles, a coroutine started through the session sends the invite, and the screen then swaps
 * itself for one of two success panels. InviteScreen keeps the form and result values in
 * MutableState holders and passes the holders themselves to sendInvite, so the results come back
 * when sendInvite writes into them and the screen recomposes. A non-null sent link selects
 * InviteSent, otherwise a non-null temporary password selects InviteReady, and otherwise the form
 * is shown. Both panels offer a copy action and a share action, and both leave through onDone.
 */
package com.renvevia.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvevia.shared.BackendConfig

@Composable
fun roleName(role: String): String = stringResource(
    when (role) {
        "admin" -> R.string.role_admin
        "content_creator" -> R.string.role_creator
        else -> R.string.role_viewer
    },
)

/**
 * Same mapping as roleName, but to the one-line description shown under each role card, with the
 * same viewer fallback for unrecognised keys.
 */
@Composable
fun roleDescription(role: String): String = stringResource(
    when (role) {
        "admin" -> R.string.role_admin_desc
        "content_creator" -> R.string.role_creator_desc
        else -> R.string.role_viewer_desc
    },
)

/**
 * "Invite teammate".
 *
 * Form → success panel: either the invite link (emailed or shared by hand) or
 * the created account with its temporary password. Role defaults to Content creator.
 */
@Composable
fun InviteScreen(
    onBack: () -> Unit,
) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loads the current user so the organisation name can be shown; me stays null until the loader
    // has data.
    val meLoader = rememberLoader { session.api.me(session.token) }
    val me = meLoader.data

    // Held as states, which sendInvite fills in.
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    val roleState = rememberSaveable { mutableStateOf("content_creator") }
    var role by roleState
    // Uses plain remember rather than rememberSaveable, so after the activity is recreated sending
    // starts false again, while the typed email, the role and any results are restored.
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val sentLinkState = rememberSaveable { mutableStateOf<String?>(null) }
    val sentLink by sentLinkState
    // Whether the invite went out by email (otherwise the link is shared by hand).
    val emailSentState = rememberSaveable { mutableStateOf<Boolean?>(false) }
    // The holder is nullable and starts at false. Only an exact true counts as emailed further
    // down, so null is treated the same as a link to share by hand.
    val emailSent by emailSentState
    // A non-null value selects InviteReady, but only while sentLink is still null.
    val createdPasswordState = rememberSaveable { mutableStateOf<String?>(null) }
    val createdPassword by createdPasswordState

    // Stays empty until meLoader has data. That hides the intro line on the form and leaves the
    // organisation name blank in InviteReady's share message.
    val orgName = me?.account?.name ?: ""
    // Resolved here during composition because sendInvite runs inside a coroutine, where the
    // composable stringResource cannot be called.
    val copiedMsg = stringResource(R.string.invite_link_copied)

    Column(Modifier.fillMaxSize()) {
        FormTopBar(stringResource(R.string.team_invite), onBack)

        // These are copied into local vals so the null checks in the when can smart-cast them;
        // delegated properties such as sentLink can't be smart-cast.
        val link = sentLink
        val tempPassword = createdPassword
        // The order of the branches matters: a link wins over a password, so if both were set the
        // link panel would show. Both panels get the trimmed email, because the field's raw text
        // may carry surrounding spaces.
        when {
            link != null -> InviteSent(
                email = email.trim(),
                link = link,
                wasEmailed = emailSent == true,
                onDone = onBack,
            )
            tempPassword != null -> InviteReady(
                orgName = orgName,
                email = email.trim(),
                tempPassword = tempPassword,
                role = role,
                onDone = onBack,
            )
            else -> {
                // ── Form ──────────────────────────────────────────────────
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                ) {
                    // Before the user has loaded, orgName is empty, so the intro is skipped rather
                    // than shown with a blank name.
                    if (orgName.isNotEmpty()) {
                        Text(
                            stringResource(R.string.invite_intro, orgName),
                            color = Ulloo.muted,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    FieldLabel(stringResource(R.string.invite_email))
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        placeholder = { Text("teammate@studio.example") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = whiteField(),
                    )

                    FieldLabel(stringResource(R.string.invite_role))
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The cards appear in this fixed order. Each one writes its own key into
                        // role, and selection is a plain equality test, so exactly one card is
                        // highlighted whenever role holds one of these three keys.
                        listOf("admin", "content_creator", "viewer").forEach { r ->
                            RoleCard(r, selected = role == r, onSelect = { role = r })
                        }
                    }

                    // A static note row with a lock icon on the soft brand background; it reads no
                    // state and is the same for every role.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Ulloo.brandSoft)
                            .padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            UIcons.lock,
                            null,
                            tint = Ulloo.brandDeep,
                            modifier = Modifier.size(18.dp).padding(top = 2.dp),
                        )
                        Text(
                            stringResource(R.string.invite_password_note),
                            color = Ulloo.brandDeep,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.height(24.dp))
                }

                // Re-evaluated on every recomposition against the untrimmed text. It decides both
                // whether the two send buttons are enabled and which message appears above the
                // main action.
                val valid = Format.looksLikeEmail(email)
                // The main action calls this with force = true and the text button with force =
                // false; the flag says whether to send the e-mail.
                val send: (Boolean) -> Unit = { force ->
                    sending = true
                    session.run(scope) {
                        // Validation checks the raw text, but the trimmed address is what gets
                        // sent. A link that wasn't e-mailed is put on the clipboard straight away,
                        // and sending is cleared whatever the outcome.
                        sendInvite(
                            session, force, context, copiedMsg, emailState, roleState, createdPasswordState,
                            emailSentState, sentLinkState, sendingState,
                        )
                    }
                }

                // The first argument is the need-email message only while the address fails the
                // check, and null otherwise. Both the main action and the text button require
                // valid && !sending. A request already in flight therefore blocks a second tap
                // until sending is cleared. The last argument is the main click, which sends with
                // force = true.
                BottomAction(
                    if (valid) null else stringResource(R.string.invite_need_email),
                    stringResource(R.string.invite_send),
                    valid && !sending,
                    {
                        // Uses the same enabled condition as the main action, so neither path can
                        // start with an invalid address or while another send is running.
                        TextButton(
                            onClick = { send(false) },
                            enabled = valid && !sending,
                            modifier = Modifier.padding(top = 4.dp),
                        ) {
                            Icon(UIcons.link, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.invite_copy_instead))
                        }
                    },
                    { send(true) },
                )
            }
        }
    }
}

/**
 * One selectable role row. The whole row and its radio button call the same onSelect. Selection
 * changes the fill to the soft brand colour and the border from a 1 dp outline stroke to a 1.5 dp
 * brand stroke.
 */
@Composable
private fun RoleCard(role: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Ulloo.brandSoft else Ulloo.card)
            .border(
                if (selected) BorderStroke(1.5.dp, Ulloo.brand)
                else BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                RoundedCornerShape(12.dp),
            )
            .clickable(onClick = onSelect)
            .padding(start = 4.dp, top = 6.dp, end = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        // The top padding lines the name up with the radio button, because the row aligns its
        // children to the top, not the centre.
        Column(Modifier.padding(top = 10.dp)) {
            Text(roleName(role), fontWeight = FontWeight.SemiBold)
            Text(
                roleDescription(role),
                color = Ulloo.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Success state when an invite link was created: it was either emailed to the
 * teammate or has to be shared by hand.
 */
@Composable
private fun InviteSent(email: String, link: String, wasEmailed: Boolean, onDone: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // The icon, the title, the body text and the main button label all switch on
            // wasEmailed, choosing between the e-mailed wording and the share-by-hand wording.
            Text(if (wasEmailed) "✉️" else "🔗", modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.displaySmall)
            Text(
                if (wasEmailed) stringResource(R.string.invite_sent_title, email) else stringResource(R.string.invite_link_title, email),
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                if (wasEmailed) stringResource(R.string.invite_sent_body) else stringResource(R.string.invite_link_body),
                color = Ulloo.muted,
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            )

            UCard {
                Text(stringResource(R.string.invite_link_label), color = Ulloo.muted, style = MaterialTheme.typography.labelSmall)
                // Shows at most three lines, cut off with an ellipsis. The copy and share actions
                // still use the full link.
                Text(link, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }

        // Built during composition with the link filled in, because the share click runs outside
        // composition where stringResource is unavailable.
        val shareMsg = stringResource(R.string.invite_link_message, link)
        BottomAction(
            null,
            if (wasEmailed) stringResource(R.string.done) else stringResource(R.string.invite_share_link),
            true,
            {
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only the label depends on wasEmailed. Whatever it reads, this button runs
                    // onDone, which InviteScreen wires to onBack.
                    val secondaryLabel = if (wasEmailed) R.string.invite_copy_instead else R.string.team_resend
                    // Looks up the copied message with context.getString, because this code runs
                    // in a click handler, not during composition.
                    TextButton(onClick = { copyText(context, link); toast(context, context.getString(R.string.invite_link_copied)) }) {
                        Icon(UIcons.copy, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.invite_copy_link))
                    }
                    TextButton(onClick = onDone) {
                        Icon(UIcons.refresh, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(secondaryLabel))
                    }
                }
            },
            { if (wasEmailed) onDone() else share(context, shareMsg) },
        )
    }
}

/**
 * Success state when an account was created: the web app's URL, the teammate's
 * email and the generated temporary password all go into the message to share.
 */
@Composable
private fun InviteReady(
    orgName: String,
    email: String,
    tempPassword: String,
    role: String,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // Built by appending "/app" to BackendConfig.BASE_URL. The same value appears in the card and
    // in the share message.
    val webUrl = BackendConfig.BASE_URL + "/app"
    // The arguments fill the message's placeholders in this order: organisation name, role display
    // name, web URL, email, temporary password. The organisation name is blank if the user had not
    // loaded yet.
    val shareMsg = stringResource(R.string.invite_message, orgName, roleName(role), webUrl, email, tempPassword)
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Icon(UIcons.checkCircle, null, tint = Ulloo.good, modifier = Modifier.padding(top = 12.dp).size(48.dp))
            Text(stringResource(R.string.invite_ready_title, email), modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.invite_ready_body), color = Ulloo.muted, modifier = Modifier.padding(top = 4.dp, bottom = 16.dp))

            UCard {
                Text(stringResource(R.string.invite_email), color = Ulloo.muted, style = MaterialTheme.typography.labelSmall)
                Text(email, style = MaterialTheme.typography.bodyLarge)

                // The password row follows the email row in the same card, and the top padding
                // separates it from the line above.
                Text(stringResource(R.string.invite_temp_password), color = Ulloo.muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 12.dp))
                Text(tempPassword, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)

                Text(stringResource(R.string.invite_where), color = Ulloo.muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 12.dp))
                Text(stringResource(R.string.invite_where_value, webUrl), style = MaterialTheme.typography.bodyMedium)
            }
        }

        BottomAction(
            null,
            stringResource(R.string.invite_share),
            true,
            {
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Copies the whole share message, password included, under the clip label
                    // "Invite", then confirms with a short toast.
                    TextButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Invite", shareMsg))
                        Toast.makeText(context, R.string.invite_copied, Toast.LENGTH_SHORT).show()
                    }) {
                        Icon(UIcons.copy, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.invite_copy))
                    }
                    // Labelled as a re-invite, but it only runs onDone, so it leaves the screen
                    // and does not reset the form in place.
                    TextButton(onClick = onDone) {
                        Icon(UIcons.refresh, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.invite_reinvite))
                    }
                }
            },
            { share(context, shareMsg) },
        )
    }
}
