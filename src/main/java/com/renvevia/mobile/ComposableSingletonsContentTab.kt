/*
 * Holds reusable composable content for the content tab as vals of one object, so each lambda is
 * created once when the object initializes and every caller gets the same instance. Most take a
 * RowScope receiver, matching Material 3 slots such as Button content that lay their children out
 * in a row. Each plain () -> Unit lambda is empty and renders nothing. Text comes either from a
 * literal, shown as written in every locale, or from stringResource, which reads the current
 * configuration's strings during composition. The download and stop contents place an 18dp icon
 * with a null description, then a 6dp or 4dp spacer, then text, so the Text alone gives the
 * accessible label.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.SignalWifi4Bar
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The fields are read-only and share no state, so callers can use them in any order.
 */
internal object ComposableSingletonsContentTab {
  internal val lambda_1: @Composable() (RowScope.() -> Unit) = {
    Text(text = "New Item")
  }

  internal val lambda_2: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Play")
  }

  /**
   * The Icon's own contentDescription is null, so the spoken label comes only from the semantics
   * modifier. The tint is read from the MaterialTheme color scheme, so it changes when the theme
   * does.
   */
  internal val lambda_3: @Composable() (RowScope.() -> Unit) = {
    Icon(imageVector = Icons.Outlined.SignalWifi4Bar, contentDescription = null, tint =
        MaterialTheme.colorScheme.tertiary, modifier = Modifier.semantics {
        this.contentDescription = "WiFi: ok"}, )
  }

  /**
   * This is empty slot content: invoking it emits no UI, so any slot given it stays blank.
   */
  internal val lambda_4: @Composable() (() -> Unit) = {
  }

  internal val lambda_5: @Composable() (() -> Unit) = {
  }

  /**
   * Unlike lambda_3, this icon gets its description directly from a string resource.
   */
  internal val lambda_6: @Composable() (RowScope.() -> Unit) = {
    Icon(imageVector = Icons.Outlined.Cloud, contentDescription = stringResource(id =
        R.string.discover), tint = MaterialTheme.colorScheme.tertiary, )
  }

  internal val lambda_7: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.tab_events))
  }

  internal val lambda_8: @Composable() (() -> Unit) = {
  }

  internal val lambda_9: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Added to Downloads!")
  }

  internal val lambda_10: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Undo")
  }

  internal val lambda_11: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.download))
  }

  internal val lambda_12: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.stream))
  }

  // Content of the download button
  internal val lambda_13: @Composable() (RowScope.() -> Unit) = {
    Icon(imageVector = Icons.Outlined.Download, contentDescription = null, modifier =
        Modifier.size(18.dp), )
    Spacer(modifier = Modifier.width(6.dp), )
    Text(text = stringResource(id = R.string.download), )
  }

  internal val lambda_14: @Composable() (() -> Unit) = {
  }

  internal val lambda_15: @Composable() (() -> Unit) = {
  }

  internal val lambda_16: @Composable() (() -> Unit) = {
  }

  internal val lambda_17: @Composable() (() -> Unit) = {
  }

  /**
   * This shows the same resource text as lambda_27, but the two are separate instances.
   */
  internal val lambda_18: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.cancel))
  }

  internal val lambda_19: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.pause))
  }

  internal val lambda_20: @Composable() (() -> Unit) = {
  }

  internal val lambda_21: @Composable() (() -> Unit) = {
  }

  // Content of the stop button
  internal val lambda_22: @Composable() (RowScope.() -> Unit) = {
    Icon(imageVector = Icons.Outlined.Stop, contentDescription = null, modifier =
        Modifier.size(18.dp), )
    Spacer(modifier = Modifier.width(4.dp), )
    Text(text = "Stop", )
  }

  /**
   * The time is part of the literal, so it stays the same whatever the playback state.
   */
  internal val lambda_23: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Resume at 5:30")
  }

  internal val lambda_24: @Composable() (() -> Unit) = {
  }

  internal val lambda_25: @Composable() (() -> Unit) = {
  }

  internal val lambda_26: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.resume))
  }

  internal val lambda_27: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.cancel))
  }

  internal val lambda_28: @Composable() (() -> Unit) = {
  }

  internal val lambda_29: @Composable() (() -> Unit) = {
  }
}
