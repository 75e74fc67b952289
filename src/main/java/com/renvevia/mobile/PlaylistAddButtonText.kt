/*
 * Renders the R.string.playlist_add resource as a Text inside a RowScope, the receiver type that
 * Material3 button content takes.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val playlistAddButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.playlist_add))
}
