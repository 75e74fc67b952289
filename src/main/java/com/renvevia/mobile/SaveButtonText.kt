/*
 * RowScope content lambda that renders the R.string.save resource as the label of a Material3
 * button.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.save))
}
