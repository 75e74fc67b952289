/*
 * Renders the given action string as a single text element within a caller's row.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NeedsYouAction(val action: String) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    Text(action)
  }
}
