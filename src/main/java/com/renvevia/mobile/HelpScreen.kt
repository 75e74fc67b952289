/*
 * Builds the help and support screens: a form that files a support request with a category,
 * subject, message and device diagnostics, a list of earlier requests, and a per-request thread
 * with a reply box. Both screens take the session from LocalSession, fetch data through
 * rememberLoader and draw it inside Loaded. Network calls run through session.run with the
 * screen's coroutine scope. After a successful send, HelpScreen clears the form, reloads its list
 * and passes the new id to open. HelpRequestScreen reloads its ticket after a reply. statusLabel
 * supplies the status text for both list rows and the thread header.
 */
package com.renvevia.mobile

import android.content.Context
import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.SupportTicket

/**
 * Each pair holds the value sent as the category and its label resource; list order is chip order.
 * HelpScreen's default of "screen" must match a value here, or no chip starts selected.
 */
private val CATEGORIES = listOf(
    "screen" to R.string.help_cat_screen,
    "content" to R.string.help_cat_content,
    "sign-in" to R.string.help_cat_signin,
    "account" to R.string.help_cat_account,
    "other" to R.string.help_cat_other,
)

/**
 * Any status other than waiting, resolved or closed falls to the open label, so an unknown value
 * such as "in-progress" displays as open.
 */
@Composable
private fun statusLabel(s: String): String = stringResource(
    when (s) {
        "waiting" -> R.string.help_status_waiting
        "resolved" -> R.string.help_status_resolved
        "closed" -> R.string.help_status_closed
        else -> R.string.help_status_open
    }
)

/** Basic diagnostics describing the app version and the device. */
internal fun diagnostics(context: Context): Map<String, Any> {
    // runCatching absorbs a failing package lookup, and the elvis turns that or a null versionName
    // into an empty string, since the map's values must be non-null.
    val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: ""
    // Device is manufacturer and model joined by one space, and "app" is always "phone".
    return mapOf("app" to "phone", "appVersion" to version, "android" to Build.VERSION.RELEASE, "device" to "${Build.MANUFACTURER} ${Build.MODEL}")
}

/**
 * Help & support: report a problem and see your/your venue's requests. Both the
 * form and the list live on this screen.
 */
@Composable
fun HelpScreen(open: (String) -> Unit, onBack: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The same loader is reloaded after a send, so a newly created ticket shows up in the list
    // below the form.
    val list = rememberLoader { session.api.supportRequests(session.token) }
    var category by remember { mutableStateOf("screen") }
    var subject by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Guards against a second send while the first is still pending, through the button's enabled
    // check.
    var busy by remember { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot be called inside the click
    // lambda.
    val sent = stringResource(R.string.help_sent)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onBack) { Text(stringResource(R.string.back)) }
        Text(stringResource(R.string.help_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.help_intro, session.email.ifBlank { "you" }),
            Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Tapping a chip replaces the single selected category; only one value is ever selected.
        FlowRow(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CATEGORIES.forEach { (value, label) ->
                FilterChip(selected = category == value, onClick = { category = value }, label = { Text(stringResource(label)) })
            }
        }
        // The subject is capped at 120 characters, so any typed or pasted text past that is
        // dropped.
        OutlinedTextField(
            subject,
            { subject = it.take(120) },
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            label = { Text(stringResource(R.string.help_subject)) },
            singleLine = true,
        )
        // The message is capped at 5000 characters, the same limit the reply box uses.
        OutlinedTextField(
            message,
            { message = it.take(5000) },
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            label = { Text(stringResource(R.string.help_message)) },
            minLines = 4,
        )
        Text(
            stringResource(R.string.help_diagnostics_note),
            Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Button(
            {
                // Set before the call starts so the button disables at once.
                busy = true
                session.run(scope, sent) {
                    try {
                        // Diagnostics are gathered at send time, not when the screen opens.
                        val created = session.api.askForHelp(session.token, category, subject, message, diagnostics(context))
                        // Reached only after askForHelp returns, so a failed send keeps
                        // the typed subject and message for a retry.
                        subject = ""
                        message = ""
                        list.reload()
                        open(created.id)
                    } finally {
                        // The finally block clears busy whether askForHelp returns or throws, so a
                        // failure leaves the button usable for a retry.
                        busy = false
                    }
                }
            },
            Modifier.padding(top = 10.dp),
            enabled = message.isNotBlank() && !busy,
        ) {
            Text(stringResource(R.string.help_send))
        }

        // The heading depends on canManage, but the list always comes from the same
        // supportRequests call.
        SectionTitle(stringResource(if (session.canManage) R.string.help_venue_requests else R.string.help_my_requests))
        Loaded(list) { rows ->
            if (rows.isEmpty()) EmptyHint(stringResource(R.string.help_none))
            rows.forEach { ticket -> TicketRow(ticket) { open(ticket.id) } }
        }
    }
}

@Composable
private fun TicketRow(ticket: SupportTicket, onClick: () -> Unit) {
    Card(Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp)
        .clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text(ticket.subject, style = MaterialTheme.typography.titleSmall)
            // listOfNotNull drops a null from Format.ago, so a ticket with no usable time shows
            // just its status with no trailing separator.
            Text(
                listOfNotNull(statusLabel(ticket.status), Format.ago(ticket.updatedAt)).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Help & support — one request's thread + a reply box. */
@Composable
fun HelpRequestScreen(id: String, onBack: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Keyed on id, so opening a different request fetches again instead of keeping the old ticket.
    val state = rememberLoader(id) { session.api.supportRequest(session.token, id) }
    var reply by remember { mutableStateOf("") }
    val sent = stringResource(R.string.help_reply_sent)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onBack) { Text(stringResource(R.string.help_all_requests)) }
        Loaded(state) { ticket ->
            Text(ticket.subject, style = MaterialTheme.typography.headlineSmall)
            // The header line joins the status label and the raw ticket id, for example "Open ·
            // <id>".
            Text("${statusLabel(ticket.status)} · ${ticket.id}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            ticket.messages.forEach { message ->
                Card(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    colors = if (message.fromStaff) {
                        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                    } else {
                        CardDefaults.cardColors()
                    },
                    border = if (!message.fromStaff) BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant) else null,
                ) {
                    Column(Modifier.padding(12.dp)) {
                        // orEmpty keeps the timestamp line in place as empty text when Format.ago
                        // gives null.
                        Text(Format.ago(message.at).orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Text(message.body, Modifier.padding(top = 4.dp))
                    }
                }
            }
            // Only "closed" hides the reply box; resolved and waiting requests can still take
            // replies.
            if (ticket.status == "closed") {
                Text(stringResource(R.string.help_closed), Modifier.padding(top = 12.dp))
            } else {
                OutlinedTextField(
                    reply,
                    { reply = it.take(5000) },
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    label = { Text(stringResource(R.string.help_reply)) },
                    minLines = 3,
                )
                Row(Modifier.padding(top = 8.dp)) {
                    Button(
                        {
                            session.run(scope, sent) {
                                // The reply box is cleared only after replySupport returns, so a
                                // send that throws keeps the typed text.
                                session.api.replySupport(session.token, id, reply)
                                reply = ""
                                // Reloading refetches the ticket, so the new message appears in
                                // the thread.
                                state.reload()
                            }
                        },
                        enabled = reply.isNotBlank(),
                    ) {
                        Text(stringResource(R.string.help_send))
                    }
                }
            }
        }
    }
}
