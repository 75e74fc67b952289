package com.renvevia.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvevia.shared.ClientPolicy
import com.renvevia.shared.LocalStore
import java.time.LocalDate
import kotlinx.coroutines.launch

/** The client policy in effect, or null when none is provided. */
val LocalPolicy = compositionLocalOf<ClientPolicy?> { null }

/** Fallback store link when the policy carries no store URL. */
private const val PLAY_URL = "https://play.google.com/store/apps/details?id=com.example.mobile"

/** Launch the store, preferring the policy-supplied URL over the fallback; failures are ignored. */
fun openUpdate(context: Context, policy: ClientPolicy?) {
    val uri = policy?.storeUrl ?: PLAY_URL
    // The new-task flag lets this start from a non-Activity context. runCatching drops any failure
    // to launch, including when no app can open the URI, so a tap may do nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/**
 * The full-screen update-required notice: the server title and message, a store
 * button, a help action and, when [onDismiss] is given, a sign-out action.
 */
@Composable
fun UpdateRequiredScreen(
    policy: ClientPolicy,
    onHelp: () -> Unit,
    onDismiss: (() -> Unit)?
) {
    val context = LocalContext.current
    val top = policy.top
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
    ) {
        Text(stringResource(R.string.update_required_title), style = MaterialTheme.typography.headlineMedium)
        // Without a top notice, only the generic title and body are shown.
        if (top != null) {
            Text(top.title, style = MaterialTheme.typography.titleMedium)
            if (top.message.isNotBlank()) {
                Text(top.message, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Text(stringResource(R.string.update_required_body), style = MaterialTheme.typography.bodyMedium)
        Button(onClick = { openUpdate(context, policy) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.update_now))
        }
        OutlinedButton(onClick = onHelp, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.help_open))
        }
        if (onDismiss != null) {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.sign_out)) }
        }
    }
}

/**
 * The banner for recommended/degraded states. Recommended dismissal persists one
 * calendar day (re-pops the next day while it remains top); degraded is
 * informational and always shows. Dismissal state is kept in the given store.
 */
@Composable
fun UpdateBanner(store: LocalStore?) {
    val policy = LocalPolicy.current ?: return
    val top = policy.top ?: return
    // Any other severity shows no banner.
    val advisory = policy.severity == "recommended" || policy.severity == "degraded"
    if (!advisory) return
    val context = LocalContext.current
    // One key per notice id, so dismissing one notice never hides another.
    val key = "update_dismissed_" + top.id
    // Keyed on top.id, so a different notice re-reads its own dismissal instead of inheriting the
    // previous one's state.
    val dismissedToday = remember(top.id) {
        // The stored value is the ISO date of dismissal. Yesterday's date no longer matches, which
        // is how the banner returns the next day. With a null store nothing persists, and only
        // this in-memory state hides the banner.
        mutableStateOf(store?.getPreference(key) == LocalDate.now().toString())
    }
    // Degraded ignores any stored dismissal and always renders.
    if (dismissedToday.value && policy.severity == "recommended") return

    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (policy.severity == "degraded") {
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.secondaryContainer
            }
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(top.title, fontWeight = FontWeight.SemiBold)
            if (top.message.isNotBlank()) {
                Text(top.message, style = MaterialTheme.typography.bodySmall)
            }
            if (policy.severity == "degraded" && top.features.isNotEmpty()) {
                Text(
                    stringResource(R.string.update_features, top.features.joinToString()),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = { openUpdate(context, policy) }) {
                    Text(stringResource(R.string.update_now))
                }
                if (policy.severity == "recommended") {
                    TextButton(onClick = {
                        store?.putPreference(key, LocalDate.now().toString())
                        dismissedToday.value = true
                    }) { Text(stringResource(R.string.dismiss)) }
                }
            }
        }
    }
}

/** A quiet chip linking to the store whenever a notice exists. */
@Composable
fun UpdateChip() {
    val policy = LocalPolicy.current ?: return
    // Shown for any notice, whatever the severity.
    if (policy.notices.isEmpty()) return
    val context = LocalContext.current
    OutlinedButton(
        onClick = { openUpdate(context, policy) },
        modifier = Modifier.padding(top = 8.dp)
    ) {
        Text(
            stringResource(R.string.update_available)
                + (policy.latest?.let { " ($it)" } ?: "")
        )
    }
}

/**
 * The Settings-screen update action: a store button when a newer version is known,
 * otherwise a manual check button that toasts the up-to-date text when nothing
 * newer is found; check failures are ignored. [check] null hides the check button.
 */
@Composable
fun UpdateButton(policy: ClientPolicy?, check: (suspend () -> ClientPolicy)?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fresh = remember { mutableStateOf<ClientPolicy?>(null) }
    val checking = remember { mutableStateOf(false) }
    // A successful manual check overrides the passed-in policy for as long as this composable
    // stays in composition.
    val current = fresh.value ?: policy
    val latest = current?.latest
    // Resolved here during composition because stringResource cannot be called inside the
    // coroutine.
    val upToDate = stringResource(R.string.about_up_to_date)
    when {
        // This version literal also appears in the manual-check comparison below. Both must stay
        // identical, or the toast and the button disagree.
        Format.isNewer(latest, "0.13.0-beta.34") ->
            Button(onClick = { openUpdate(context, current) }) {
                Text(stringResource(R.string.update_to, latest!!))
            }
        check != null -> OutlinedButton(
            onClick = {
                checking.value = true
                scope.launch {
                    // A failed check yields null and leaves fresh unchanged, so the last good
                    // policy stays in effect.
                    val result = runCatching { check() }.getOrNull()
                    if (result != null) fresh.value = result
                    // Cleared before the toast so the button re-enables even when the check
                    // failed.
                    checking.value = false
                    // When the result is newer, fresh has already changed, so recomposition swaps
                    // in the store button and no toast is needed; a failed check toasts nothing.
                    if (result != null && !Format.isNewer(result.latest, "0.13.0-beta.34")) {
                        Toast.makeText(context, upToDate, Toast.LENGTH_SHORT).show()
                    }
                }
            },
            enabled = !checking.value
        ) {
            Text(stringResource(
                if (checking.value) R.string.update_checking else R.string.update_check
            ))
        }
    }
}
