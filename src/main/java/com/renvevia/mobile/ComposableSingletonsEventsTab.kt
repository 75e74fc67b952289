package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each label reads its text from string resources, so it follows the device locale.
 */
internal object `ComposableSingletons$EventsTabKt` {
  internal val lambda_1: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.events_new))
  }

  internal val lambda_5: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.event_open_library))
  }

  internal val lambda_6: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.share))
  }

  internal val lambda_7: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.approve))
  }

  /**
   * Only this label overrides the color, using the theme's error color.
   */
  internal val lambda_8: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.reject), color = MaterialTheme.colorScheme.error, )
  }
}
