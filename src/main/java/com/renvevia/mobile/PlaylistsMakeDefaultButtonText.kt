/*
 * RowScope button content that shows the R.string.playlists_make_default resource as plain Text,
 * with no modifier or style of its own.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val playlistsMakeDefaultButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.playlists_make_default))
}
