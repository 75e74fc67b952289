/*
 * Lets the user send one shared file to a chosen screen. After the device list loads with the
 * session token, exactly one dialog shows, chosen in order: a refusal without edit rights, a
 * notice when no screens exist, a screen picker, then the send dialog for the picked device. The
 * pick is kept in state that resets when the file changes, and every dialog closes through onDone.
 */
package com.renvevia.mobile

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.DeviceResponse

@Composable
fun ShareToScreen(file: Uri, onDone: () -> Unit) {
    val session = LocalSession.current
    val devices = rememberLoader(keys = arrayOf(file)) { session.api.listDevices(session.token) }
    // Keyed on the file, so a different shared file starts with no screen picked.
    var picked by remember(file) { mutableStateOf<DeviceResponse?>(null) }
    // Until the device list has data the composable returns early and draws nothing, so even the
    // permission refusal waits for the load.
    val devicesList = devices.data ?: return
    val target = picked
    // Branches are tested top to bottom: permission first, then an empty list, then whether a
    // screen has been picked.
    when {
        !session.canEdit -> AlertDialog(
            onDismissRequest = onDone,
            confirmButton = { TextButton(onDone) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.share_no_permission_title)) },
            text = { Text(stringResource(R.string.share_not_allowed)) },
        )
        devicesList.isEmpty() -> AlertDialog(
            onDismissRequest = onDone,
            confirmButton = { TextButton(onDone) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.share_no_screens_title)) },
            text = { Text(stringResource(R.string.share_no_screens)) },
        )
        target == null -> PickerDialog(
            title = stringResource(R.string.share_pick_screen),
            items = devicesList,
            label = { it.name + if (it.status == "online") "" else " · ${it.status}" },
            empty = "",
            onPick = { picked = it },
            onDismiss = { if (picked == null) onDone() },
        )
        else -> SendToScreenDialog(
            target = target.name,
            publish = { upload, minutes ->
                session.api.publishMedia(session.token, target.id, upload, minutes)
            },
            onDismiss = onDone,
            initialUri = file,
        )
    }
}

/**
 * Card with the sign-in message and a cancel button that calls onCancel; it offers no sign-in
 * action itself.
 */
@Composable
fun ShareNeedsSignIn(onCancel: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(stringResource(R.string.share_sign_in), style = MaterialTheme.typography.bodyMedium)
            TextButton(onCancel) { Text(stringResource(R.string.cancel)) }
        }
    }
}
