/*
 * Button content lambda that shows the R.string.back text, resolved through stringResource at
 * composition time.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val backButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.back))
}
