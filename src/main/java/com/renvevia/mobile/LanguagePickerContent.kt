package com.renvevia.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

/** One language in the menu: its own name, then its English name. */
@Composable
private fun LanguageItemText(lang: LanguageOption) {
    Text(if (lang.native == lang.name) lang.name else "${lang.native} · ${lang.name}")
}

/** The language a notice is written in: a button showing [value] that opens the menu. */
@Composable
fun LanguagePicker(value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val prefs = LocalLanguagePrefs.current
    val list = remember(prefs) { prefs.cached() }
    val recent = prefs.recent().mapNotNull { code -> list.firstOrNull { it.code == code } }
    val expanded = remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.language) + ": " + (list.firstOrNull { it.code == value }?.native ?: value))
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            LanguagePickerContent(recent, list, onChange, expanded)
        }
    }
}
