/*
 * Builds the Home and Screens tabs from the device list fetched through the session's API. HomeTab
 * fetches devices once and hands the same data both to Checklist (for its pairing step) and to the
 * status summary. Checklist loads four more lists itself, and reads and writes its hidden flag
 * through Onboarding and session.store. Navigation is left to the callers: onOpen takes a Route,
 * onOpenTarget a checklist step's target, and onShowTab switches tabs.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.DeviceResponse

/** The Home tab: the getting-started checklist until it is hidden, and how the screens are doing. */
@Composable
fun HomeTab(onOpen: (Route) -> Unit, onOpenTarget: (ChecklistTarget) -> Unit, onShowTab: (Tab) -> Unit) {
    val session = LocalSession.current
    // One fetch serves two readers: the checklist's pairing step and the screen summary below.
    val devices = rememberLoader { session.api.listDevices(session.token) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(stringResource(R.string.tab_home), style = MaterialTheme.typography.headlineSmall)
        // devices.data is null until the load finishes. The checklist counts null as "not paired",
        // so that step shows as undone while loading. Only users who can manage see the checklist.
        if (session.canManage) Checklist(devices.data, onOpenTarget)
        SectionTitle(stringResource(R.string.tab_screens))
        Loaded(devices) { list ->
            val offline = list.filter { it.status != "online" }
            when {
                // Branch order matters here. An empty list also has an empty offline list, so the
                // empty check must come first or it would show the "all online" message. Any
                // status other than exactly "online" counts as offline.
                list.isEmpty() -> {
                    Text(stringResource(R.string.home_no_screens))
                    Text(stringResource(R.string.home_no_screens_body), style = MaterialTheme.typography.bodySmall)
                    if (session.canManage) Button(onClick = { onOpen(Route.Pair) }) { Text(stringResource(R.string.screens_pair)) }
                }
                // list.size is passed both as the plural count and as the format argument. For
                // example, 4 screens that are all online pick the plural form for 4 and print 4.
                offline.isEmpty() -> Text(pluralStringResource(R.plurals.home_all_online, list.size, list.size))
                // With exactly one screen offline, that screen is named. With two or more, only
                // the number is shown; for example, statuses online, offline and sleeping give 2.
                offline.size == 1 -> Text(stringResource(R.string.home_offline_one, offline.first().name))
                else -> Text(stringResource(R.string.home_offline_many, offline.size))
            }
            // The link to the Screens tab appears only when there is at least one screen. In the
            // empty case, managers get the pair button instead.
            if (list.isNotEmpty()) TextButton(onClick = { onShowTab(Tab.Screens) }) { Text(stringResource(R.string.home_view_screens)) }
        }
        SectionTitle(stringResource(R.string.more_polls))
        Row {
            TextButton(onClick = { onOpen(Route.Games) }) { Text(stringResource(R.string.home_all_games)) }
            // Only editors see the new-game shortcut. Everyone can open the list of games.
            if (session.canEdit) TextButton(onClick = { onOpen(Route.NewGame()) }) { Text(stringResource(R.string.home_new_game)) }
        }
    }
}

/** The first steps, each ticked once done or with a way to it; hidden for good on request. */
@Composable
private fun Checklist(devices: List<DeviceResponse>?, onOpenTarget: (ChecklistTarget) -> Unit) {
    val session = LocalSession.current
    // The stored flag is read once when this is first composed, because remember has no keys.
    // Later changes to the store are not seen until the checklist leaves composition.
    val hidden = remember { mutableStateOf(Onboarding.checklistHidden(session.store)) }
    // Returning here, before the four loaders below, means a hidden checklist starts none of their
    // fetches.
    if (hidden.value) return
    // This is the same call MediaSection makes, here with no pending filter and the "all" scope.
    val media = rememberLoader { session.api.listMedia(session.token, null, "all") }
    val playlists = rememberLoader { session.api.playlists(session.token, "all") }
    val schedules = rememberLoader { session.api.schedules(session.token) }
    val team = rememberLoader { session.api.team(session.token) }
    // Each step is a target, a label and a done flag. A loader whose data is still null counts as
    // not done. The team step needs more than one member: null gives 0 and size 1 stays undone,
    // while size 2 is done.
    val steps = listOf(
        Triple(ChecklistTarget.Pair, R.string.checklist_pair, !devices.isNullOrEmpty()),
        Triple(ChecklistTarget.Library, R.string.checklist_content, !media.data.isNullOrEmpty()),
        Triple(ChecklistTarget.Playlists, R.string.checklist_playlist, !playlists.data.isNullOrEmpty()),
        Triple(ChecklistTarget.Schedule, R.string.checklist_schedule, !schedules.data.isNullOrEmpty()),
        Triple(ChecklistTarget.Team, R.string.checklist_team, (team.data?.size ?: 0) > 1),
    )
    SectionTitle(stringResource(R.string.checklist_title))
    // Shows done over total. For example, with screens paired and content uploaded, it reads 2 of
    // 5.
    Text(stringResource(R.string.checklist_progress, steps.count { it.third }, steps.size), style = MaterialTheme.typography.bodySmall)
    steps.forEach { (target, label, done) ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(label), Modifier.weight(1f))
            // Done steps show a tick with no content description. Undone steps show a button that
            // passes the step's target to onOpenTarget.
            if (done) Icon(UIcons.checkCircle, null, tint = Ulloo.good)
            else TextButton(onClick = { onOpenTarget(target) }) { Text(stringResource(R.string.settings_see_all)) }
        }
    }
    // The flag is written to the store so it holds next time. The local state is then set so the
    // checklist disappears at once, without waiting for a new composition.
    TextButton(onClick = { Onboarding.hideChecklist(session.store); hidden.value = true }) { Text(stringResource(R.string.dismiss)) }
}

/** The Screens tab: every paired screen, each opening its page, and a way to pair another. */
@Composable
fun ScreensTab(onOpen: (Route) -> Unit) {
    val session = LocalSession.current
    // This loader is separate from HomeTab's, so this tab fetches the device list on its own.
    val devices = rememberLoader { session.api.listDevices(session.token) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Text(stringResource(R.string.tab_screens), Modifier.padding(16.dp), style = MaterialTheme.typography.headlineSmall)
            Loaded(devices) { list ->
                if (list.isEmpty()) {
                    Box(Modifier.padding(horizontal = 16.dp)) {
                        // The empty hint is shown above the list, not instead of it. The
                        // LazyColumn is still composed, so the Nearby link below stays reachable
                        // even with no paired screens.
                        EmptyHint(stringResource(R.string.screens_empty, stringResource(R.string.player_name)))
                    }
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Each row's key is the DeviceResponse id, read by the lambda. ItemContent
                    // draws the row at that index and opens routes through onOpen.
                    items(list.size, ItemKeyFn({ (it as DeviceResponse).id }, list), ItemsContentTypeAt(ItemsDefaultKey, list)) { index ->
                        ItemContent(index, list, onOpen)
                    }
                    // Screens on this Wi-Fi can also be reached without the cloud.
                    item { TextButton(onClick = { onOpen(Route.Nearby) }, Modifier.padding(horizontal = 8.dp)) { Text(stringResource(R.string.nearby_title)) } }
                }
            }
        }
        // Placed after the Column inside the Box, the pair button is drawn over the list at the
        // bottom-right corner. Only managers get it.
        if (session.canManage) {
            ExtendedFloatingActionButton(onClick = { onOpen(Route.Pair) }, Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
                Text(stringResource(R.string.screens_pair))
            }
        }
    }
}
