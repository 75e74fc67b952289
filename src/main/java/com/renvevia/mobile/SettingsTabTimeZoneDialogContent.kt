/*
 * A searchable time-zone picker dialog. TimeZoneDialog keeps the search text, the menu-open flag
 * and the chosen zone as remembered state. On each recomposition it filters the full zone list by
 * the search text and hands that list, with the three states, to the dropdown content. Typing
 * updates the search and opens the menu, and picking an item sets the chosen zone. The choice
 * reaches onPick only when Save is pressed, while Cancel or an outside dismiss drops it.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Declared on ExposedDropdownMenuBoxScope because menuAnchor and ExposedDropdownMenu are only
 * reachable inside that scope.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.SettingsTabTimeZoneDialogContent(
    shown: List<String>,
    query: MutableState<String>,
    open: MutableState<Boolean>,
    chosen: MutableState<String>,
) {
    // The field holds only the search text, so the chosen zone is shown through the placeholder.
    // Any edit sets open back to true, even after the menu was dismissed.
    OutlinedTextField(
        value = query.value,
        onValueChange = { newValue ->
            query.value = newValue
            open.value = true
        },
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(MenuAnchorType.PrimaryEditable),
        singleLine = true,
        label = null,
        placeholder = { Text(timeZoneDialogPlaceholder(chosen)) },
        trailingIcon = { TimeZoneDialogTrailingIcon(open) },
    )
    // The menu only opens while there is something to pick from.
    ExposedDropdownMenu(
        expanded = open.value && shown.isNotEmpty(),
        onDismissRequest = { open.value = false },
        modifier = Modifier.heightIn(max = 320.dp),
    ) {
        timeZoneDialogMenuItems(
            shown,
            chosen,
            query,
            open,
        )
    }
}

/** A searchable list of time zones; the zone chosen goes to [onPick] when saved. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeZoneDialog(current: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val query = remember { mutableStateOf("") }
    val open = remember { mutableStateOf(false) }
    // This starts at current, and since remember has no key, a later change to current does not
    // reset a choice made while the dialog is shown.
    val chosen = remember { mutableStateOf(current) }
    // This is loaded once per dialog, and every later filter works against this same list.
    val all = remember { Format.timeZones() }
    // Save hands the choice to onPick before calling onDismiss. Both Cancel and an outside tap
    // call onDismiss without picking.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPick(chosen.value); onDismiss() }) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.settings_timezone)) },
        text = {
            ExposedDropdownMenuBox(open.value, { open.value = it }) {
                // This filters again on every recomposition, so each keystroke in query rebuilds
                // the shown list.
                SettingsTabTimeZoneDialogContent(Format.filterZones(all, query.value), query, open, chosen)
            }
        },
    )
}

/** The zone chosen so far, with its offset. */
private fun timeZoneDialogPlaceholder(chosen: MutableState<String>): String =
    "${chosen.value} (${Format.zoneOffset(chosen.value)})"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeZoneDialogTrailingIcon(open: MutableState<Boolean>) {
    // The arrow follows the open flag, even when the menu stays hidden because the list is empty.
    ExposedDropdownMenuDefaults.TrailingIcon(open.value)
}

/** One item a zone: picking it chooses it, clears the search and closes the menu. */
@Composable
private fun timeZoneDialogMenuItems(
    shown: List<String>,
    chosen: MutableState<String>,
    query: MutableState<String>,
    open: MutableState<Boolean>,
) {
    // The offset is worked out again for each item on every recomposition.
    shown.forEach { id ->
        DropdownMenuItem(
            text = { Text("$id (${Format.zoneOffset(id)})") },
            onClick = { chosen.value = id; query.value = ""; open.value = false },
        )
    }
}
