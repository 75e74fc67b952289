/*
 * Holds one row-scoped composable that shows the localized save label, created once with the
 * object and reused by every caller.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsDownloadsSheet {
  internal val saveLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.save))
  }
}
