/*
 * Renders a tab's label from the pair's string resource and makes it heavier when that tab is
 * selected.
 */
package com.renvevia.mobile

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LiteHomeTabLabel(v: Pair<Int, ImageVector>, tab: LiteTab, tabState: MutableState<LiteTab>) {
    // Reads tabState itself, so the text is SemiBold only while the state equals this tab.
    Text(
        stringResource(v.first),
        fontWeight = if (tabState.value == tab) FontWeight.SemiBold else FontWeight.Normal,
        style = MaterialTheme.typography.titleSmall,
    )
}
