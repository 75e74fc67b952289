/*
 * Button content lambda that renders R.string.playlist_add_poll, read from the current
 * configuration's resources on each composition.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val playlistAddPollButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.playlist_add_poll))
}
