/*
 * Draws the add label from a string resource, and the invoke operator lets callers write
 * NearbyScreensAddLabel(scope) like a composable call.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object NearbyScreensAddLabel {

  @Composable
  operator fun invoke(rowScope: RowScope) {
    Text(stringResource(R.string.nearby_add))
  }
}
