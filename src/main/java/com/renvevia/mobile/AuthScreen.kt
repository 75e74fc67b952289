/*
 * Builds the account entry screen for the companion app in Jetpack Compose. AuthScreen asks the
 * server once for the signup mode, then shows either the waitlist request or a sign-in/sign-up
 * form, along with offline, guest, privacy, delete-account and version controls. The form keeps
 * its fields in MutableState holders and passes them whole to authScreenSubmit, inside a coroutine
 * from the screen's scope. Anything written back through those holders recomposes the screen, and
 * onAuthenticated reaches the caller only through that call. The forgot-password dialog and the
 * waitlist form get the typed email as a one-time seed. OfflineModeCard appears on both the form
 * and the waitlist views.
 */
package com.renvevia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvevia.shared.ApiClient
import com.renvevia.shared.ApiException
import com.renvevia.shared.AuthResponse
import kotlinx.coroutines.launch

// Sign-in / sign-up for the companion app.
@Composable
fun AuthScreen(
    apiClient: ApiClient,
    onGuest: () -> Unit = {},
    onOffline: () -> Unit = {},
    onAuthenticated: (AuthResponse, isLocalHost: Boolean, wasSeeded: Boolean, mustChangePassword: Boolean) -> Unit
) {
    // Held as states, which authScreenSubmit reads and writes.
    val isSignUpState = remember { mutableStateOf(true) }
    // isSignUp starts true and signupMode below starts at "waitlist", so the first frame is the
    // waitlist form until the server's answer arrives and possibly changes the mode.
    var isSignUp by isSignUpState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // A plain delegated state is enough here because only this composable reads it. It opens the
    // dialog that is composed after the main column.
    var showForgot by remember { mutableStateOf(false) }
    val inviteState = remember { mutableStateOf("") }
    // invite always holds text that is already trimmed and lowercased, because the access-code
    // field normalizes every edit before storing it.
    var invite by inviteState
    // "waitlist" (default) or "invite" — decides the signup path.
    var signupMode by remember { mutableStateOf("waitlist") }
    // inviteMode is recomputed on every recomposition, so it follows the server's answer. Any
    // reply other than "invite" or "waitlist" turns off both inviteMode and the waitlist branch,
    // which gives the plain sign-up form with no access-code field.
    val inviteMode = signupMode == "invite"
    // Ask the server which signup path applies; fall back to the waitlist on an API error.
    LaunchedEffect(Unit) {
        // The assignment takes the value of the try expression, so an ApiException writes
        // "waitlist" instead of keeping the previous value. LaunchedEffect(Unit) runs this once
        // while AuthScreen stays in composition, and only ApiException is caught here.
        signupMode = try {
            apiClient.signupMode()
        } catch (exc: ApiException) {
            "waitlist"
        }
    }
    // The scope belongs to AuthScreen's place in the composition, so coroutines launched from the
    // submit button are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Sign-up in waitlist mode shows the waitlist request instead of the sign-up form.
    if (isSignUp && signupMode == "waitlist") {
        WaitlistForm(
            client = apiClient,
            initialEmail = email,
            onOffline = onOffline,
            onBack = {
                isSignUp = false
                error = null
            }
        )
        // The early return skips both the form column and the forgot-password dialog. All the
        // remembered state and the LaunchedEffect are declared above it, so their values survive
        // switching between the waitlist view and the form.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            if (isSignUp) stringResource(R.string.auth_create_title)
            else stringResource(R.string.auth_sign_in_title),
            style = MaterialTheme.typography.headlineSmall
        )

        // The name field is only shown for sign-up, but its state stays remembered while signing
        // in, so a name typed earlier reappears after toggling back.
        if (isSignUp) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                label = { Text(stringResource(R.string.auth_business_name)) },
                singleLine = true
            )
        }

        if (isSignUp && inviteMode) {
            // Each edit is trimmed and lowercased, so typing " AbC " stores "abc". A space typed
            // at the end vanishes at once.
            OutlinedTextField(
                value = invite,
                onValueChange = { invite = it.trim().lowercase() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                label = { Text("Access code") },
                supportingText = { Text("Required for sign-up") },
                singleLine = true
            )
        }

        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            label = { Text(stringResource(R.string.auth_email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )

        // supportingText takes a nullable composable, so passing null in sign-in mode shows no
        // hint under the password at all.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            label = { Text(stringResource(R.string.auth_password)) },
            supportingText = if (isSignUp) {
                { Text("Pick a password for this account") }
            } else null,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )

        // Forgot-password link only shows for the sign-in flow.
        if (!isSignUp) {
            // ColumnScope.align(Alignment.End) pushes this link to the right edge even though the
            // column aligns its children at Start.
            TextButton(
                onClick = { showForgot = true },
                modifier = Modifier.align(Alignment.End)
            ) { Text(stringResource(R.string.auth_forgot)) }
        }

        // error is cleared on each submit and each mode switch. Otherwise it changes only through
        // errorState, which is handed to authScreenSubmit.
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 12.dp)
            )
        }

        // Enabled example: in sign-in mode only email and password must be non-blank. In sign-up
        // the name must also be filled, and in invite mode the access code too. Name "Cafe", email
        // "x@y", password "p" and invite "" stays disabled until a code is typed. loading must
        // also be false.
        Button(
            onClick = {
                error = null
                loading = true
                // A new account starts the first run, and a sign-in whose setup is pending goes
                // through setup; only API errors are shown.
                scope.launch {
                    // The holders are passed instead of their values, so authScreenSubmit reads
                    // the current field text when it runs, and its writes recompose this screen.
                    // This composable sets loading to true but never back to false. The button
                    // therefore stays disabled until loadingState is cleared through the holder.
                    authScreenSubmit(apiClient, onAuthenticated, isSignUpState, nameState, emailState, passwordState, inviteState, errorState, loadingState)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            enabled = !loading && email.isNotBlank() && password.isNotBlank()
                && (!isSignUp || (name.isNotBlank() && (!inviteMode || invite.isNotBlank())))
        ) {
            // Button content is a row, so while loading the small spinner sits to the left of the
            // label, with 8dp of padding after it.
            if (loading) CircularProgressIndicator(
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(18.dp),
                strokeWidth = 2.dp
            )
            Text(
                if (isSignUp) stringResource(R.string.auth_create_button)
                else stringResource(R.string.auth_sign_in_button)
            )
        }

        // If signupMode is "waitlist", flipping isSignUp to true takes the early-return branch on
        // the next recomposition, so this toggle leads to WaitlistForm. Clearing error keeps a
        // sign-in failure from showing on the other form.
        TextButton(
            onClick = {
                isSignUp = !isSignUp
                error = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .heightIn(min = 48.dp)
        ) {
            if (isSignUp) {
                Text(stringResource(R.string.auth_switch_to_sign_in))
            } else {
                val prefix = stringResource(R.string.auth_new_here)
                // The link wording follows the signup mode, the join-waitlist text in waitlist
                // mode and the create-account text otherwise, matching where the toggle will lead.
                val link = stringResource(
                    if (signupMode == "waitlist") R.string.auth_join_waitlist_link
                    else R.string.auth_create_account_link
                )
                // Two styled spans are joined by an unstyled space. The prefix is muted at 15sp
                // normal weight, and the link is in the brand color at 21sp bold, so the link
                // stands out within a single Text.
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = Ulloo.muted, fontSize = 15.sp, fontWeight = FontWeight.Normal)) {
                            append(prefix)
                        }
                        append(" ")
                        withStyle(SpanStyle(color = Ulloo.brand, fontSize = 21.sp, fontWeight = FontWeight.Bold)) {
                            append(link)
                        }
                    }
                )
            }
        }

        // The form uses the card's general title and body, while WaitlistForm shows the waitlist
        // variants of the same card.
        OfflineModeCard(
            title = stringResource(R.string.offline_card_title),
            body = stringResource(R.string.offline_card_body),
            onOffline = onOffline,
            modifier = Modifier.padding(top = 16.dp)
        )

        // onGuest defaults to an empty lambda, so this button does nothing unless the caller
        // supplies a handler. The test tag gives UI tests a stable handle.
        TextButton(
            onClick = onGuest,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .testTag("guest-cast")
        ) { Text("Cast as a guest") }

        // Both links are centered with ColumnScope.align, overriding the column's Start alignment
        // for these two children only.
        PrivacyLink(
            Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 8.dp)
        )
        DeleteAccountLink(Modifier.align(Alignment.CenterHorizontally))

        // Version label, plus an update button when the server knows a newer release.
        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                appVersionLabel(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            val policy = LocalPolicy.current
            // The check compares against the same version literal that appVersionLabel formats, so
            // the label and the update test agree. With no policy provided, policy?.latest is null
            // and that null is what Format.isNewer receives.
            if (Format.isNewer(policy?.latest, "0.13.0-beta.34")) {
                // The context is read during composition because a CompositionLocal cannot be read
                // inside the non-composable onClick lambda. It is captured here for openUpdate.
                val context = LocalContext.current
                TextButton(onClick = { openUpdate(context, policy) }) {
                    Text(
                        stringResource(R.string.update_available),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    }

    // AlertDialog opens its own window, so composing it after the column does not change the
    // form's layout. showForgot is set only by the sign-in link and cleared by onDismiss.
    if (showForgot) {
        ForgotPasswordDialog(
            apiClient = apiClient,
            initialEmail = email,
            onDismiss = { showForgot = false }
        )
    }
}

// Forgot-password dialog: type the account email, the server sends the reset link.
@Composable
private fun ForgotPasswordDialog(
    apiClient: ApiClient,
    initialEmail: String,
    onDismiss: () -> Unit
) {
    // initialEmail seeds the field only when the dialog first composes. Edits made here are not
    // copied back to the sign-in form.
    // Held as states, which forgotPasswordSend fills in.
    val emailState = remember { mutableStateOf(initialEmail) }
    var email by emailState
    val sentState = remember { mutableStateOf<String?>(null) }
    // sent is read-only here. Once it is non-null the dialog switches from the entry view to the
    // confirmation view, and forgotPasswordSend is the only call given its holder.
    val sent by sentState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (sent == null) {
                // Send needs no request in flight and an email containing "@": "a@b" passes, "ab"
                // does not, and no other format check is made here. loading and the error are
                // reset before the coroutine starts, and this composable never sets loading back
                // to false.
                TextButton(
                    enabled = !loading && email.contains("@"),
                    onClick = {
                        loading = true
                        errorState.value = null
                        // The server's reply shows as the confirmation.
                        scope.launch { forgotPasswordSend(apiClient, emailState, sentState, errorState, loadingState) }
                    }
                ) { Text(stringResource(R.string.auth_forgot_send)) }
            } else {
                // After sending, Close replaces Send and the Cancel button disappears, because
                // dismissButton renders nothing once sent is set. Both buttons end up calling the
                // same onDismiss.
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.close))
                }
            }
        },
        dismissButton = {
            if (sent == null) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.cancel))
                }
            }
        },
        title = { Text(stringResource(R.string.auth_forgot_title)) },
        text = {
            Column {
                if (sent == null) {
                    Text(
                        stringResource(R.string.auth_forgot_hint),
                        style = MaterialTheme.typography.bodySmall
                    )
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        label = { Text(stringResource(R.string.auth_email)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                    )
                    error?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                } else {
                    // The !! cannot fail here because this branch runs only when sent was read as
                    // non-null in this composition. The fixed confirmation hint follows the
                    // server's text.
                    Text(sent!!)
                    Text(
                        stringResource(R.string.auth_forgot_sent),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
                // The admin note appears in both views, under the entry field before sending and
                // under the confirmation after.
                Text(
                    stringResource(R.string.auth_forgot_admin),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 12.dp)
                )
            }
        }
    )
}

// Waitlist request: name, email, phone and purpose; shows a confirmation once joined.
@Composable
private fun WaitlistForm(
    client: ApiClient,
    initialEmail: String,
    onOffline: () -> Unit,
    onBack: () -> Unit
) {
    // The fields and joined use rememberSaveable, so typed text and the confirmation survive
    // recreation such as rotation. error and busy use plain remember and reset when that happens.
    var name by rememberSaveable { mutableStateOf("") }
    // initialEmail seeds the field once. Later changes to the caller's email do not reach it, and
    // edits made here are not passed back through onBack.
    var email by rememberSaveable { mutableStateOf(initialEmail) }
    var phone by rememberSaveable { mutableStateOf("") }
    var purpose by rememberSaveable { mutableStateOf("") }
    var joined by rememberSaveable { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The brand name is read once and used as the format argument for the purpose field's label.
    val brand = stringResource(R.string.brand_name)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        if (joined) {
            Text(
                stringResource(R.string.waitlist_done_title),
                modifier = Modifier.testTag("waitlist-done"),
                style = MaterialTheme.typography.headlineSmall
            )
            // The confirmation formats the trimmed name and email, so "  Cafe  " appears as
            // "Cafe". The request itself sends the untrimmed values.
            Text(
                stringResource(R.string.waitlist_done_body, name.trim(), email.trim()),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 12.dp)
            )
            OfflineModeCard(
                title = stringResource(R.string.offline_card_wait_title),
                body = stringResource(R.string.offline_card_wait_body),
                onOffline = onOffline,
                modifier = Modifier.padding(top = 20.dp)
            )
            // This button calls the same onBack as Back. In AuthScreen that switches to the
            // sign-in form.
            TextButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            ) {
                Text("Continue without an account")
            }
            // return@Column ends the column's content lambda, so none of the form below is emitted
            // once joined is true.
            return@Column
        }

        // Before joining, the offline card sits above the form, with its bottom padding separating
        // it from the title.
        OfflineModeCard(
            title = stringResource(R.string.offline_card_wait_title),
            body = stringResource(R.string.offline_card_wait_body),
            onOffline = onOffline,
            modifier = Modifier.padding(bottom = 20.dp)
        )

        Text(
            stringResource(R.string.waitlist_title),
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            stringResource(R.string.waitlist_body),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp)
        )

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .testTag("waitlist-name"),
            label = { Text(stringResource(R.string.auth_business_name)) },
            singleLine = true
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .testTag("waitlist-email"),
            label = { Text(stringResource(R.string.auth_email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .testTag("waitlist-phone"),
            label = { Text("Phone") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        // Purpose is multi-line, with a two-line minimum, and is not part of the enabled check, so
        // it may be left empty.
        OutlinedTextField(
            value = purpose,
            onValueChange = { purpose = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .testTag("waitlist-purpose"),
            label = { Text(stringResource(R.string.waitlist_purpose, brand)) },
            placeholder = { Text("A few words about your venue") },
            minLines = 2
        )

        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 12.dp)
            )
        }

        // Enabled needs a non-blank name, an email containing '@' and at least six digits anywhere
        // in the phone. "+1 (555) 12" has the digits 1,5,5,5,1,2, six in total, so it passes.
        // "555-12" has five and fails. busy is set and error cleared before the launch.
        Button(
            onClick = {
                busy = true
                error = null
                scope.launch {
                    try {
                        // On success joined switches the view to the confirmation. An ApiException
                        // shows its message as is, and a null message leaves no error text. Other
                        // exceptions fall back to "Network error" when their message is null. The
                        // finally block clears busy on every path, so the button re-enables after
                        // a failure.
                        client.joinWaitlist(name, email, phone, purpose)
                        joined = true
                    } catch (exc: ApiException) {
                        error = exc.message
                    } catch (exc: Exception) {
                        error = exc.message ?: "Network error"
                    } finally {
                        busy = false
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp)
                .testTag("waitlist-join"),
            enabled = !busy && name.isNotBlank() && email.contains('@')
                && phone.count { it.isDigit() } >= 6
        ) { Text("Send code") }

        // Back does not clear the fields. They remain saved while WaitlistForm stays in
        // composition.
        TextButton(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
        ) { Text("Back") }
    }
}

// Card offering offline mode, which needs no account.
@Composable
private fun OfflineModeCard(
    title: String,
    body: String,
    onOffline: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied before clip and background, so padding passed in becomes
    // space outside the tinted card. For example, AuthScreen's top 16dp separates the card from
    // the link above it, while the inner 14dp sits inside the card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(KitShape.card))
            .background(Ulloo.brandSoft)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 36dp circle filled with the brand color holds a centered 20dp icon.
            // contentDescription null marks the icon as decorative, since the title beside it
            // carries the meaning.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Ulloo.brand),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    UIcons.wifi,
                    contentDescription = null,
                    tint = KitDaylight.onBrand,
                    modifier = Modifier.size(20.dp)
                )
            }
            Text(
                title,
                color = Ulloo.brandDeep,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(start = 10.dp)
            )
        }
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium
        )
        // heightIn(min = 48.dp) keeps the button's touch target at least 48dp tall. The
        // "offline-mode" tag is shared by every instance of the card, and each view composes only
        // one.
        OutlinedButton(
            onClick = onOffline,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("offline-mode"),
            border = BorderStroke(1.dp, Ulloo.brand),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = KitDaylight.card)
        ) { Text("Run ads offline") }
    }
}

/** This app's version, as shown under the sign-in form. */
@Composable
private fun appVersionLabel(): String = stringResource(R.string.about_version, "0.13.0-beta.34")
