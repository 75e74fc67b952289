/*
 * Shows a title, a muted description and a full-width button whose click runs the caller's
 * openFull callback, with all text from string resources.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Private and a ColumnScope extension, so it can only be called from this file inside a Column,
 * which stacks the three children vertically.
 */
@Composable
private fun ColumnScope.LiteGearCardContent(openFull: () -> Unit) {
    Text(stringResource(R.string.lite_need_more), style = MaterialTheme.typography.titleMedium)
    Text(
        stringResource(R.string.lite_need_more_desc),
        color = Ulloo.muted,
        modifier = Modifier.padding(top = 4.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The 48dp minimum height keeps a usable touch target, and the test tag lets UI tests find the
    // button.
    Button(
        onClick = openFull,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .heightIn(min = 48.dp)
            .testTag("lite-switch-full"),
    ) {
        Text(stringResource(R.string.lite_switch_full))
    }
}
