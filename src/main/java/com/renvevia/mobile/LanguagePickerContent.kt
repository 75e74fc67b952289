package com.renvevia.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvevia.shared.LanguageOption

/**
 * The body of the language dropdown menu: recently used languages under a header and a divider,
 * then the full list. Picking an entry reports its code and closes the menu.
 */
@Composable
internal fun ColumnScope.LanguagePickerContent(
    recent: List<LanguageOption>,
    list: List<LanguageOption>,
    onChange: (String) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // With no recent languages, neither header nor divider is drawn, so the full list starts at
    // the top.
    if (recent.isNotEmpty()) {
        Text(
            stringResource(R.string.language_recent),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
        )
        // Each entry reports its code, then clears the caller's shared expanded state to close the
        // menu.
        recent.forEach { lang ->
            DropdownMenuItem(
                text = { LanguageItemText(lang) },
                onClick = { onChange(lang.code); expanded.value = false },
            )
        }
        // Appears only below a non-empty recent section, separating it from the full list.
        HorizontalDivider()
    }
    list.forEach { lang ->
        DropdownMenuItem(
            text = { LanguageItemText(lang) },
            onClick = { onChange(lang.code); expanded.value = false },
        )
    }
}
