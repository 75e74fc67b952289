/*
 * Drives a two-step first-run setup in Jetpack Compose: an optional password change followed by a
 * venue profile form, both calling the session's API from LocalSession. SetupFlow holds the
 * current step and picks the composable to show. PasswordStep calls changePassword and then hands
 * control back through a suspend callback that asks the server whether setup is still needed.
 * VenueStep loads business types from authConfig and submits name, type and time zone through
 * setupVenue. Each step keeps its own busy and error state, disables its button while a request
 * runs, and shows a failure's message instead of throwing.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.renvevia.shared.BusinessType
import kotlinx.coroutines.launch
import kotlin.collections.emptyList
import java.util.TimeZone

/**
 * The venue operator's first-run flow: change a provisioned temporary password,
 * then set the venue profile. Exit is sign-out.
 */
@Composable
fun SetupFlow(needsPassword: Boolean, onDone: () -> Unit, onSignOut: () -> Unit) {
    // Step 0 is the password form and 1 the venue form; rememberSaveable keeps the index across
    // activity recreation, and needsPassword false starts straight on step 1.
    var step by rememberSaveable { mutableStateOf(if (needsPassword) 0 else 1) }
    val session = LocalSession.current
    val totalSteps = 2
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        // Because totalSteps is fixed, a flow that skipped the password step still shows step 2 of
        // 2.
        Text(
            text = stringResource(R.string.setup_step, step + 1, totalSteps),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        // The fraction is (step + 1) / 2, so 0.5 on the password step and 1.0 on the venue step.
        LinearProgressIndicator(
            progress = { (step + 1) / totalSteps.toFloat() },
            modifier = Modifier.fillMaxWidth(),
        )
        // Finishing the password step moves to the venue step while the account still needs setup
        // (or that can't be read); otherwise it ends the flow.
        if (step == 0) PasswordStep(onDone = {
            if (runCatching { session.api.me(session.token).account.needsSetup }.getOrDefault(true)) step = 1 else onDone()
        }) else VenueStep(onDone = onDone)
        // Sign-out sits outside the step branch and ignores busy, so it is offered on both steps
        // and while a request runs.
        TextButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.sign_out))
        }
    }
}

/**
 * onDone is a suspend callback that runs inside this step's coroutine after the password change,
 * so any exception it throws ends up in the error text below.
 */
@Composable
private fun PasswordStep(onDone: suspend () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // These fields use remember rather than rememberSaveable, so typed passwords last only while
    // this composition lives, unlike the step index and venue fields.
    var current by remember { mutableStateOf("") }
    var new1 by remember { mutableStateOf("") }
    var new2 by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val pwOptions = KeyboardOptions(keyboardType = KeyboardType.Password)

    Text(stringResource(R.string.setup_password_title), style = MaterialTheme.typography.headlineSmall)
    Text(
        stringResource(R.string.setup_password_body, stringResource(R.string.brand_name)),
        style = MaterialTheme.typography.bodyMedium,
    )
    OutlinedTextField(
        value = current,
        onValueChange = { current = it },
        label = { Text(stringResource(R.string.setup_password_temp)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = pwOptions,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("setup-temp-password"),
    )
    OutlinedTextField(
        value = new1,
        onValueChange = { new1 = it },
        label = { Text(stringResource(R.string.setup_password_new)) },
        supportingText = { Text(stringResource(R.string.auth_password_hint)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = pwOptions,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("setup-new-password"),
    )
    // The confirm field turns red only once it has text that differs from the new password, so an
    // empty field shows no error.
    OutlinedTextField(
        value = new2,
        onValueChange = { new2 = it },
        label = { Text(stringResource(R.string.setup_password_again)) },
        isError = new2.isNotEmpty() && new2 != new1,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = pwOptions,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("setup-new-password-again"),
    )
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // For example, a 7-character new password keeps the button disabled even when both copies
    // match.
    val canContinue = !busy && current.isNotEmpty() && new1.length >= 8 && new1 == new2
    Button(
        onClick = {
            busy = true; error = null
            scope.launch {
                // busy was set before launch, so the disabled button blocks a second parallel
                // request; every outcome branch below resets it.
                runCatching {
                    // The request carries the entered current password with the session's token.
                    session.api.changePassword(session.token, current, new1)
                }.onSuccess {
                    // The password has already changed here.
                    runCatching {
                        // If this callback throws, its message is shown and the form stays on this
                        // step.
                        onDone()
                    }.onSuccess { busy = false; error = null }
                        .onFailure { busy = false; error = it.message }
                }.onFailure { busy = false; error = it.message }
            }
        },
        modifier = Modifier.fillMaxWidth().testTag("setup-save-password"),
        enabled = canContinue,
    ) { Text(stringResource(R.string.setup_password_save)) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VenueStep(onDone: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Held as a State object, not a delegated var; the chips read businessTypes.value, so a
    // successful fetch recomposes the row.
    val businessTypes = remember {
        mutableStateOf<List<BusinessType>>(emptyList())
    }
    var error by remember { mutableStateOf<String?>(null) }
    // A failed config fetch leaves the type list empty and shows why; the loading chip asks again.
    var configTries by remember { mutableStateOf(0) }
    // Keyed on configTries, the fetch runs once on entry and again whenever the counter changes; a
    // success does not clear error itself, the retry click does that first.
    LaunchedEffect(configTries) {
        runCatching { session.api.authConfig().businessTypes }
            .onSuccess { businessTypes.value = it }.onFailure { error = it.message }
    }

    var name by rememberSaveable { mutableStateOf("") }
    // Holds the chosen type's id, not its display name; empty means nothing is picked yet.
    var businessType by rememberSaveable { mutableStateOf("") }
    // This defaults to the device's zone ID, for example "Europe/Berlin", and that ID is sent as
    // the venue's time zone.
    var tz by rememberSaveable { mutableStateOf(TimeZone.getDefault().id) }
    // Tracks only whether the dialog is shown; it closes through onDismiss, and a pick writes
    // straight into tz.
    var tzPickerOpen by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    Text(stringResource(R.string.setup_venue_title), style = MaterialTheme.typography.headlineSmall)
    Text(stringResource(R.string.setup_venue_body), style = MaterialTheme.typography.bodyMedium)
    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        label = { Text(stringResource(R.string.setup_venue_name)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("setup-venue-name"),
    )
    Text(stringResource(R.string.setup_venue_type), style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        val types = businessTypes.value
        // An empty list also follows a failed fetch. Then the loading chip stays and fetches again
        // when tapped; until a type is picked, Continue stays disabled.
        if (types.isEmpty()) {
            AssistChip(onClick = { error = null; configTries++ }, label = { Text(stringResource(R.string.loading)) })
        } else {
            for (type in types) {
                // Selection compares ids, so a type saved before recreation shows as selected
                // again once the refetched list holds the same id.
                FilterChip(
                    selected = businessType == type.id,
                    onClick = { businessType = type.id },
                    label = { Text(type.name) },
                )
            }
        }
    }
    Text(stringResource(R.string.settings_timezone), style = MaterialTheme.typography.titleSmall)
    OutlinedButton(onClick = { tzPickerOpen = true }, modifier = Modifier.fillMaxWidth()) { Text(tz) }
    if (tzPickerOpen) {
        TimeZoneDialog(current = tz, onPick = { tz = it }, onDismiss = { tzPickerOpen = false })
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // A name of only spaces counts as blank and keeps Continue disabled.
    val canContinue = !busy && name.isNotBlank() && businessType.isNotEmpty()
    Button(
        onClick = {
            busy = true; error = null
            scope.launch {
                // The name is trimmed before sending, so "  Cafe " goes out as "Cafe"; on failure
                // the fields stay filled so Continue can be tapped again.
                runCatching {
                    session.api.setupVenue(session.token, name.trim(), businessType, tz)
                }.onSuccess { busy = false; onDone() }
                    .onFailure { busy = false; error = it.message }
            }
        },
        modifier = Modifier.fillMaxWidth().testTag("setup-venue-continue"),
        enabled = canContinue,
    ) { Text(stringResource(R.string.setup_venue_continue)) }
}
