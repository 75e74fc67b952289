/*
 * Draws the send-to-screen label from a string resource, and the invoke operator lets callers
 * write NearbyScreensSendLabel(scope) like a composable call.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object NearbyScreensSendLabel {

  @Composable
  operator fun invoke(rowScope: RowScope) {
    Text(stringResource(R.string.send_to_screen))
  }
}
