/*
 * Builds a two-item bottom navigation row, Chat and Tvs, bound to a shared MutableState, so
 * tapping an item switches the selected tab.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun RowScope.LiteHomeNavigationBarContent(tabState: MutableState<LiteTab>) {
    // Each entry pairs a tab with its label resource and icon, and list order sets the on-screen
    // order.
    val tabs = listOf(
        LiteTab.Chat to (R.string.lite_tab_chat to UIcons.chat),
        LiteTab.Tvs to (R.string.lite_tab_tvs to UIcons.tv),
    )
    // Writing tabState recomposes every item, so the selection and label weight follow the new
    // tab.
    for ((tab, v) in tabs) {
        val selected = tabState.value == tab
        // The test tag is the lowercased enum name, so LiteTab.Tvs gives lite-tab-tvs.
        NavigationBarItem(
            selected = selected,
            onClick = { tabState.value = tab },
            icon = { LiteHomeTabIcon(v) },
            label = { LiteHomeTabLabel(v, tab, tabState) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = MaterialTheme.colorScheme.onSecondaryContainer,
                indicatorColor = MaterialTheme.colorScheme.secondaryContainer,
            ),
            modifier = Modifier.testTag("lite-tab-${tab.name.lowercase()}"),
        )
    }
}
