/*
 * Keeps one reusable composable lambda that draws the try-again label as row content, so each
 * recomposition gets the same instance.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsMediaDetails {

    internal val `lambda-1`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.lite_try_again))
    }
}
