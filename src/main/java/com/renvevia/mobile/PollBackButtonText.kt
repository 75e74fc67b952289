/*
 * Shows the same R.string.back resource as backButtonText, but as its own separate RowScope
 * content lambda.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val pollBackButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back)) }
