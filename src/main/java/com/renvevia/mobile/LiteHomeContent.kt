/*
 * Renders the Lite home screen by drawing either the selected tab or the screen for whichever
 * route is last in a navigation stack the caller owns. The stack, tab and gear flags all live in
 * the caller's state, and this composable reads them to decide what to show. It changes them
 * through the tab and gear delegates, the push and pop callbacks, and a counter on the shared
 * LiteState. When the stack is empty, the update banner, a title row and the tab content appear.
 * Route screens finish by calling pop, so once the stack is empty again the tab view returns.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Lite-mode body: the primary segment (Chats/TV's) with a lightweight top bar,
 * and the Lite detail/wizard screens layered on top of the stack.
 */
@Composable
internal fun LiteHomeContent(
    padding: PaddingValues,
    stack: SnapshotStateList<LiteRoute>,
    s: Session,
    tabState: MutableState<LiteTab>,
    // Opens the "More" gear dialog.
    gearState: MutableState<Boolean>,
    state: LiteState,
    push: (LiteRoute) -> Unit,
    openFull: (Route) -> Unit,
    pop: () -> Unit,
) {
    // Because tab delegates to the caller's MutableState, assigning it, as the AddTv completion
    // does, updates the shared state and recomposes this screen.
    var tab by tabState
    // Setting gear to true is how this composable opens the dialog; nothing here sets it back to
    // false.
    var gear by gearState
    Column(Modifier.padding(padding)) {
        // The banner and title row appear only at the root, so any pushed route gets the whole
        // height of the column.
        if (stack.isEmpty()) {
            UpdateBanner(s.store)
            // One flat row: title + gear.
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title follows the tab: Chat shows lite_tab_chat and any other tab shows
                // lite_tab_tvs, while the 1f weight pushes the gear button to the row's end.
                Text(
                    stringResource(
                        if (tab == LiteTab.Chat) R.string.lite_tab_chat
                        else R.string.lite_tab_tvs
                    ),
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.weight(1f),
                )
                // The testTag gives UI tests a stable handle for the gear button.
                IconButton(
                    onClick = { gear = true },
                    modifier = Modifier.size(48.dp).testTag("lite-gear"),
                ) { Icon(Icons.Filled.Settings, stringResource(R.string.lite_gear)) }
            }
        }
        // The 1f weight gives this box whatever height is left after the optional title row.
        Box(Modifier.weight(1f)) {
            // Only the last stack entry is composed; for a stack of Help then HelpRequest, just
            // the request screen is drawn.
            val top = stack.lastOrNull()
            if (top == null) {
                when (tab) {
                    LiteTab.Chat -> LiteChat(state, push, openFull)
                    LiteTab.Tvs -> LiteTvs(state, push)
                }
            } else when (top) {
                // Adding a TV pops and also switches to Chat. For Notice below, only onSent bumps
                // chatGeneration; onBack just pops.
                LiteRoute.AddTv -> LiteAddTv(
                    state,
                    onDone = { pop(); tab = LiteTab.Chat },
                    onBack = pop,
                    openFull = openFull,
                )
                is LiteRoute.Tv -> LiteTvPage(state, top.id, pop, openFull)
                is LiteRoute.Notice -> LiteNotice(
                    top.draft,
                    onSent = {
                        pop()
                        state.chatGeneration++
                    },
                    onBack = pop,
                )
                // Help pushes a HelpRequest carrying the id it reports, so Back from the request
                // returns to Help, and a second Back returns to the tabs.
                LiteRoute.Help -> HelpScreen(
                    { push(LiteRoute.HelpRequest(it)) },
                    pop,
                )
                is LiteRoute.HelpRequest -> HelpRequestScreen(top.id, pop)
            }
        }
    }
}
