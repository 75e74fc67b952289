/*
 * Lazy-list item content that adds 72 dp of empty vertical space; no width is set, so the Spacer
 * takes zero width.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val playlistsListSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(72.dp))
}
