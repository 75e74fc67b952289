package com.renvevia.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Modifier order matters: the outer padding sets the margin outside the rounded warning
 * background, and the last padding insets the content inside it.
 */
@Composable private fun Banner(
    text: String,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(12.dp)).background(Ulloo.warnBg).padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // Weight lets the text fill the remaining width, so the button stays at the end.
    Text(text, Modifier.weight(1f), color = Ulloo.warnInk)
    // The action button appears only when both actionText and onAction are non-null; if either is
    // missing, the banner shows text alone.
    if (actionText != null && onAction != null) TextButton(onAction) { Text(actionText) }
}

@Composable private fun ConnectTvCard(canAdd: Boolean, onAdd: () -> Unit) = UCard(
    Modifier.padding(16.dp).testTag("lite-connect"),
) {
    Text(stringResource(R.string.lite_connect_title), style = MaterialTheme.typography.titleLarge)
    // Each step string gets the player name as its format argument and is numbered from 1.
    listOf(R.string.lite_connect_1, R.string.lite_connect_2, R.string.lite_connect_3).forEachIndexed { index, resource ->
        Text("${index + 1}. ${stringResource(resource, stringResource(R.string.player_name))}",
            Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyLarge)
    }
    // Without add permission, a hint replaces the button.
    if (canAdd) {
        Button(onAdd, Modifier.fillMaxWidth().padding(top = 16.dp).heightIn(min = 52.dp)) {
            Text(stringResource(R.string.lite_add_tv))
        }
    } else {
        Text(stringResource(R.string.lite_ask_owner_tv), Modifier.padding(top = 12.dp), color = Ulloo.muted)
    }
}
