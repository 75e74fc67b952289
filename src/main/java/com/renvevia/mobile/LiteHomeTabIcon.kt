/*
 * Draws a tab's icon from the pair's second element, without a content description.
 */
package com.renvevia.mobile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
internal fun LiteHomeTabIcon(v: Pair<Int, ImageVector>) {
    Icon(v.second, contentDescription = null)
}
