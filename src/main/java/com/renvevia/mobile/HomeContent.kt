/*
 * Lays out the Home body as a column: banners on top, then a box showing either the selected tab
 * or the screen for the last route on the stack. The caller owns all navigation state: the route
 * stack, tab, note flag and library section arrive as Compose state holders. This function reads
 * them, and changes them only through push, pop or direct writes. Each write recomposes it and
 * switches what the box shows.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.renvevia.shared.LocalStore

/** The Home body: banners above the current tab or the top pushed route. */
@Composable
internal fun HomeContent(
    padding: PaddingValues,
    stack: SnapshotStateList<Route>,
    store: LocalStore?,
    onSimple: () -> Unit,
    tabState: MutableState<Tab>,
    fullNoteState: MutableState<Boolean>,
    push: (Route) -> Unit,
    go: (ChecklistTarget) -> Unit,
    contentSectionState: MutableIntState,
    pop: () -> Unit,
    openLibrary: (String) -> Unit,
) {
    // The caller's padding applies to the whole column, banners included.
    Column(modifier = Modifier.padding(padding)) {
        // The update banner, only on root screens.
        if (stack.isEmpty()) UpdateBanner(LocalSession.current.store)
        // Note about the full app, offering a way to Simple mode.
        if (stack.isEmpty() && tabState.value == Tab.Home && fullNoteState.value) {
            // Both actions persist the dismissal through SimpleMode with the same store, which may
            // be null. Only onBack then leaves for Simple mode; onDismiss just clears the flag so
            // the note drops out on recomposition.
            FullAppNote(
                onBack = {
                    SimpleMode.dismissFullNote(store)
                    onSimple()
                },
                onDismiss = {
                    SimpleMode.dismissFullNote(store)
                    fullNoteState.value = false
                },
            )
        }
        // weight(1f) gives the box whatever height the banners leave, so a banner shrinks the
        // content rather than pushing it off screen.
        Box(modifier = Modifier.weight(1f)) {
            // Only the top route renders; earlier routes reappear as pop removes it, e.g. [Help,
            // HelpRequest(x)] shows the request, and after pop [Help] shows HelpScreen.
            when (val top = stack.lastOrNull()) {
                // With nothing pushed, the current tab is shown.
                null -> when (tabState.value) {
                    // A tab switch from here shows at once, since the stack is empty in this
                    // branch.
                    Tab.Home -> HomeTab(
                        onOpen = push,
                        onOpenTarget = go,
                        onShowTab = { tabState.value = it },
                    )
                    Tab.Screens -> ScreensTab(onOpen = push)
                    // The section lives in the caller's state, so it survives leaving this tab or
                    // pushing a route and coming back.
                    Tab.Content -> LibraryTab(
                        onOpen = push,
                        section = contentSectionState.intValue,
                        onSectionChange = { contentSectionState.intValue = it },
                    )
                    Tab.Events -> EventsTab(onOpen = push)
                    Tab.Settings -> SettingsTab(onOpen = push, onSimple = onSimple)
                }
                // Success and cancel both pop, returning to the same screen.
                Route.Pair -> PairScreen(
                    onPaired = { pop() },
                    onBack = { pop() },
                )
                is Route.Device -> DeviceScreen(deviceId = top.id, onBack = { pop() })
                is Route.PlaylistEditor -> PlaylistEditor(
                    playlistId = top.id,
                    onBack = { pop() },
                )
                is Route.EventDetail -> EventDetail(
                    eventId = top.id,
                    onBack = { pop() },
                    onOpenLibrary = openLibrary,
                    onNewGame = { push(Route.NewGame(it)) },
                    startOn = top.startOn,
                )
                is Route.NewGame -> PollBuilder(
                    preEvent = top.eventId,
                    onBack = { pop() },
                )
                Route.Nearby -> NearbyScreen(onBack = { pop() })
                // Help continues to a help request.
                Route.Help -> HelpScreen(open = { push(Route.HelpRequest(it)) }, onBack = { pop() })
                is Route.HelpRequest -> HelpRequestScreen(id = top.id, onBack = { pop() })
                // Popping before pushing replaces the form, e.g. [NewEvent] becomes
                // [EventDetail(id)], so Back skips the finished form.
                Route.NewEvent -> NewEventScreen(
                    onBack = { pop() },
                    onCreated = { id -> pop(); push(Route.EventDetail(id)) },
                )
                Route.Invite -> InviteScreen(onBack = { pop() })
                // NewGame is pushed with no event here, unlike EventDetail, which passes its id.
                Route.Games -> GamesScreen(
                    onBack = { pop() },
                    onNew = { push(Route.NewGame()) },
                )
                // Its only navigation is pop.
                Route.SecurityLog -> SecurityLogScreen(onBack = { pop() })
            }
        }
    }
}
