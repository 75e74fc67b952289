/*
 * Row-scoped text lambda for a button that shows R.string.playlist_schedule; it is held in a val,
 * so callers share one lambda instance.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val playlistScheduleButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.playlist_schedule))
}
