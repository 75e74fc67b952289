/*
 * Row-scoped content lambda that shows R.string.playlists_new and fits the content slot of a
 * Material3 button or extended FAB.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val playlistsNewFabText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.playlists_new))
}
