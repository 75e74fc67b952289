/*
 * RowScope content lambda, shaped for a Material3 button's content slot, that renders the
 * R.string.make_everyday_copy resource.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val makeEverydayCopyButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.make_everyday_copy))
}
