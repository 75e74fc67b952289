package com.renvevia.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Must run inside an ExposedDropdownMenuBox: the text field anchors the menu, and the three states
 * are shared with the menu items.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.SettingsTabTimeZoneDialogContent(
    shown: List<String>,
    queryDelegate: MutableState<String>,
    openDelegate: MutableState<Boolean>,
    chosenDelegate: MutableState<String>,
) {
    val query = queryDelegate.value
    // Typing reopens the menu so the filtered list shows. With no label, the placeholder shows the
    // current choice.
    OutlinedTextField(
        value = query,
        onValueChange = { newValue ->
            queryDelegate.value = newValue
            openDelegate.value = true
        },
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(MenuAnchorType.PrimaryEditable),
        singleLine = true,
        label = null,
        placeholder = { Text(timeZoneDialogPlaceholder(chosenDelegate)) },
        trailingIcon = { TimeZoneDialogTrailingIcon(openDelegate) },
    )
    // The menu only opens while there is something to pick from.
    ExposedDropdownMenu(
        expanded = openDelegate.value && shown.isNotEmpty(),
        onDismissRequest = { openDelegate.value = false },
        modifier = Modifier.heightIn(max = 320.dp),
    ) {
        // Items get all three states, so a pick can set the choice, query and open flag.
        timeZoneDialogMenuItems(
            shown,
            chosenDelegate,
            queryDelegate,
            openDelegate,
        )
    }
}
