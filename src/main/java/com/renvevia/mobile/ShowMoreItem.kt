/*
 * Renders a lazy-list item with one text button whose click only increments the counter passed in.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/** A full-width button that raises the number of shown entries by 30. */
private class ShowMoreItem(private val shown: MutableIntState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each click adds 30 more with no cap here, so 30 becomes 60, then 90.
        TextButton(onClick = { shown.intValue += 30 }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.lite_load_earlier))
        }
    }
}
