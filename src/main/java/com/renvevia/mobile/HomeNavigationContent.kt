/*
 * Builds the bottom navigation bar's items, one per Tab entry, all reading and writing one shared
 * MutableState. A click stores that item's tab in the state. Both the selected flag and the label
 * weight read the same state, so a click moves the highlight and the bold label together on the
 * next recomposition.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

// ── App shell & navigation ───────────────────────────────────────────────
/** Bottom bar items: one per tab, bolder label when selected. */
@Composable
fun RowScope.HomeNavigationContent(tabState: MutableState<Tab>) {
    // Items follow the Tab enum's declaration order, so reordering the enum reorders the bar. Each
    // test tag is built from the lowercased enum name, for example an entry named FOO gets the tag
    // tab-foo.
    Tab.entries.forEach { tab ->
        val testTag = "tab-${tab.name.lowercase()}"
        NavigationBarItem(
            modifier = Modifier.testTag(testTag),
            selected = tabState.value == tab,
            enabled = true,
            onClick = { tabState.value = tab },
            icon = { Icon(tab.icon, contentDescription = null) },
            label = {
                Text(
                    stringResource(tab.label),
                    fontWeight =
                        if (tabState.value == tab) FontWeight.SemiBold
                        else FontWeight.Normal,
                )
            },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = MaterialTheme.colorScheme.onSecondaryContainer,
                indicatorColor = MaterialTheme.colorScheme.secondaryContainer,
            ),
        )
    }
}
