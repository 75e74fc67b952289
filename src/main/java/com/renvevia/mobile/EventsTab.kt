/*
 * Lists a venue's events and shows one event's page, split into parts. EventsTab draws each event
 * as a card whose tap sends Route.EventDetail to onOpen. EventDetail fetches the event list, picks
 * the event by id, and switches between the Screens, Guests, Games and More parts with a tab row
 * indexed by EventPart ordinals. Each part builds its own loaders and coroutine scope. Its write
 * actions run through session.run and call helpers that receive the loader or counter to refresh.
 * Adding controls appear for editors on events that are not archived; deleting the event needs
 * session.canManage.
 */
package com.renvevia.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.ApiException
import com.renvevia.shared.MediaAsset
import com.renvevia.shared.ScheduleEntry
import com.renvevia.shared.VenueEvent
import java.time.ZoneId

/** The Events tab: every event as a card, and a way to make a new one. */
@Composable
fun EventsTab(onOpen: (Route) -> Unit) {
    val session = LocalSession.current
    val zone = rememberZone()
    val events = rememberLoader { session.api.events(session.token) }
    // A Box lets the floating button overlay the scrolling column at the bottom end.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(stringResource(R.string.tab_events), style = MaterialTheme.typography.headlineSmall)
            Loaded(events) { list ->
                if (list.isEmpty()) EmptyHint(stringResource(R.string.events_empty))
                // A tap only hands Route.EventDetail with the event id to onOpen; this tab does
                // not navigate itself.
                list.forEach { e ->
                    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onOpen(Route.EventDetail(e.id)) }) {
                        Column(Modifier.padding(12.dp)) { EventCardContent(e, zone) }
                    }
                }
            }
        }
        // Only editors get the button that sends Route.NewEvent.
        if (session.canEdit) {
            ExtendedFloatingActionButton(
                onClick = { onOpen(Route.NewEvent) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                content = ComposableSingletonsEventsTab.newEventLabel,
            )
        }
    }
}

/** One event's page: its header and nudges, then one part at a time. */
@Composable
fun EventDetail(
    eventId: String,
    onBack: () -> Unit,
    onOpenLibrary: (String) -> Unit,
    onNewGame: (String) -> Unit,
    startOn: EventPart,
) {
    val session = LocalSession.current
    val zone = rememberZone()
    // No single-event call is used: the whole list is fetched and searched by id. A missing id
    // throws ApiException with code 404 instead of yielding null.
    val event = rememberLoader(eventId) {
        session.api.events(session.token).firstOrNull { it.id == eventId } ?: throw ApiException(404, "This event is gone.")
    }
    // Pending uploads and guest photos are loaded at page level, keyed on eventId. They are
    // fetched whichever part is showing, and the header and tabs read the pending count too.
    val pending = rememberLoader(eventId) { session.api.listMedia(session.token, "pending", eventId) }
    val photos = rememberLoader(eventId) { session.api.guestPhotos(session.token, eventId) }
    // Keyed on eventId, so another event starts again on startOn, while switching parts keeps the
    // choice.
    val part = remember(eventId) { mutableStateOf(startOn) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack, content = ComposableSingletonsEventsTab.backLabel)
        // waiting uses the loaded pending list's size and falls back to the event's pendingUploads
        // while that list has no data. For example, pendingUploads 3 with the list still loading
        // shows 3, then the real size once it arrives.
        Loaded(event) { e ->
            val waiting = pending.data?.size ?: e.pendingUploads
            // EventDetailHeader returns a function, which is then called with the loaded event.
            EventDetailHeader(waiting, session, part, zone)(e)
            // The selected index is the current part's ordinal, so EventPart's constant order must
            // match the order EventPartTabs draws the tabs.
            TabRow(part.value.ordinal, Modifier.padding(vertical = 8.dp)) { EventPartTabs(part, waiting)() }
            when (part.value) {
                EventPart.Screens -> EventScreensPart(e, event, zone)
                EventPart.Guests -> EventGuestsPart(e, event, pending, photos, zone)
                EventPart.Games -> {
                    // The games loader is called only inside this branch, so games are fetched
                    // only while the Games part is shown.
                    val games = rememberLoader(eventId) { session.api.games(session.token, eventId) }
                    val ctx = LocalContext.current
                    Loaded(games) { EventDetailGamesContent(e, ctx, it) }
                    // Adding a game needs edit rights and an event that is not archived.
                    if (session.canEdit && !e.archived) {
                        Button(onClick = { onNewGame(e.id) }, content = ComposableSingletonsEventsTab.addGameLabel)
                    }
                }
                EventPart.More -> EventMorePart(e, zone, onBack, onOpenLibrary)
            }
        }
    }
}

/** The event's screens, and its run of show with a way to add to it. */
@Composable
private fun EventScreensPart(e: VenueEvent, event: Loader<VenueEvent>, zone: ZoneId) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Bumped by the sheet's onCreated and passed to deleteScheduleEntry. As a key of the segments
    // loader, its value marks a new run of show.
    val segChanges = remember { mutableStateOf(0) }
    // The segment chosen for deletion. While it is non-null the confirm dialog shows, and
    // dismissing sets it back to null.
    val timeOff = remember { mutableStateOf<ScheduleEntry?>(null) }
    val adding = remember { mutableStateOf(false) }
    // Devices come from a session helper, not straight from the API. Like playlistNames, this
    // loader takes no keys.
    val devices = rememberLoader { session.loadEventDevices() }
    val segments = rememberLoader(e.id, segChanges.value) { session.api.schedules(session.token, e.id) }
    // Playlists fetched with "all" become an id-to-name map. If two share an id, the later one
    // wins.
    val playlistNames = rememberLoader { session.api.playlists(session.token, "all").associate { it.id to it.name } }
    SectionTitle(stringResource(R.string.event_screens))
    // EventScreenList returns a function called with the loaded devices. It also gets the event
    // loader and scope for its actions.
    Loaded(devices) { EventScreenList(e, session, scope, event, zone)(it) }
    SectionTitle(stringResource(R.string.event_run_of_show))
    Loaded(segments) { EventDetailSegments(it, e, session, zone, playlistNames, timeOff) }
    // Adding a segment needs edit rights and an event that is not archived.
    if (session.canEdit && !e.archived) OutlinedButton(onClick = { adding.value = true }, content = ComposableSingletonsEventsTab.addSegmentLabel)
    // onCreated bumps the counter; onDismiss only closes the sheet.
    if (adding.value) ScheduleSheet(event = e, onDismiss = { adding.value = false }, onCreated = { segChanges.value++ })
    // The confirm action captures this segment and runs deleteScheduleEntry inside session.run.
    timeOff.value?.let { seg ->
        ConfirmDialog(
            stringResource(R.string.event_time_delete_title), stringResource(R.string.event_time_delete_desc),
            stringResource(R.string.delete),
            { session.run(scope) { deleteScheduleEntry(session, seg, segChanges) } },
            { timeOff.value = null },
            UIcons.calendarRemove,
        )
    }
}

/** Guests' uploads waiting for approval, their photos, and the links they upload through. */
@Composable
private fun EventGuestsPart(
    e: VenueEvent,
    event: Loader<VenueEvent>,
    pending: Loader<List<MediaAsset>>,
    photos: Loader<List<MediaAsset>>,
    zone: ZoneId,
) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // false shows live photos and true shows expired ones; the two chips switch between these
    // views.
    val expiredTab = remember { mutableStateOf(false) }
    val naming = remember { mutableStateOf(false) }
    SectionTitle(stringResource(R.string.event_pending))
    // EventDetailAssetsContent gets the session, scope, both media loaders and the event loader,
    // and its Content draws the loaded pending list.
    Loaded(pending) { EventDetailAssetsContent(session, scope, pending, photos, event).Content(it) }
    SectionTitle(stringResource(R.string.event_photos))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(!expiredTab.value, { expiredTab.value = false }, label = { Text(stringResource(R.string.event_photos_live)) })
        FilterChip(expiredTab.value, { expiredTab.value = true }, label = { Text(stringResource(R.string.event_photos_expired)) })
    }
    // The photo list is split into expired and live lists, and the returned function also gets the
    // full list.
    Loaded(photos) { list ->
        GuestPhotoRows(list.filter { it.expired }, list.filterNot { it.expired }, expiredTab, session, scope, ctx, photos, zone)(list)
    }
    SectionTitle(stringResource(R.string.event_guest_links))
    // Every link gets a share button. Revoking needs only canEdit, while creating a new link also
    // requires an event that is not archived.
    e.guestLinks.forEach { link ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(link.label, Modifier.weight(1f))
            TextButton(onClick = { share(ctx, link.url) }, content = ComposableSingletonsEventsTab.shareLinkLabel)
            if (session.canEdit) {
                TextButton(
                    onClick = { session.run(scope) { revokeLinkAndReload(session, e, link, event) } },
                    content = ComposableSingletonsEventsTab.revokeLabel,
                )
            }
        }
    }
    if (session.canEdit && !e.archived) TextButton(onClick = { naming.value = true }, content = ComposableSingletonsEventsTab.newLinkLabel)
    // The dialog starts with an empty label. The entered label is trimmed before
    // createAndShareGuestLink runs.
    if (naming.value) {
        TextFieldDialog(
            stringResource(R.string.event_guest_link), stringResource(R.string.event_link_label), "",
            stringResource(R.string.create),
            onConfirm = { label -> session.run(scope) { createAndShareGuestLink(session, e, label.trim(), event, ctx) } },
            onDismiss = { naming.value = false },
        )
    }
}

/** The event's slideshow, the way to its library, and deleting the event. */
@Composable
private fun EventMorePart(
    e: VenueEvent,
    zone: ZoneId,
    onBack: () -> Unit,
    onOpenLibrary: (String) -> Unit,
) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Keyed on the event's playlistId, so a different playlist id gives the slideshow a new
    // loader.
    val slideshow = rememberLoader(e.playlistId) { session.api.playlist(session.token, e.playlistId) }
    val media = rememberLoader(e.id) { session.api.listMedia(session.token, "approved", e.id) }
    // Games are fetched with "all" rather than this event's id, so any game's question can be
    // looked up by id.
    val games = rememberLoader { session.api.games(session.token, "all") }
    val adding = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    // Index of the item being removed; -1 means no confirm dialog.
    val removing = remember { mutableIntStateOf(-1) }
    SectionTitle(stringResource(R.string.event_slideshow))
    Loaded(slideshow) { p ->
        if (p.items.isEmpty()) EmptyHint(stringResource(R.string.event_slideshow_empty))
        // Maps from id to display name. They stay empty while media or games have no data.
        val titles = media.data.orEmpty().associate { it.id to it.title }
        val questions = games.data.orEmpty().associate { it.id to it.results.question }
        p.items.forEachIndexed { i, item ->
            val name = item.mediaId?.let { titles[it] ?: it } ?: item.gameId?.let { questions[it] ?: it }.orEmpty()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, Modifier.weight(1f))
                if (session.canEdit) KitIconButton(UIcons.close, stringResource(R.string.kit_remove_item, name), KitTone.Neutral, { removing.intValue = i })
            }
        }
        if (session.canEdit && !e.archived) TextButton(onClick = { adding.value = true }, content = ComposableSingletonsEventsTab.addToPlaylistLabel)
        if (adding.value) {
            PickerDialog(
                stringResource(R.string.playlist_add), media.data.orEmpty(), { it.title }, stringResource(R.string.content_empty),
                { a -> session.run(scope) { addSlideToPlaylist(session, e, p.items, a, slideshow) } },
                { adding.value = false },
            )
        }
        if (removing.intValue >= 0) {
            // The index is read here, so the confirm action removes the item chosen when the
            // dialog opened.
            val index = removing.intValue
            ConfirmDialog(
                stringResource(R.string.event_slide_off_title), stringResource(R.string.event_slide_off_desc),
                stringResource(R.string.lite_remove),
                { session.run(scope) { removePlaylistItem(session, e, p.items, slideshow, index) } },
                { removing.intValue = -1 },
            )
        }
    }
    // This sits outside Loaded, so the library button shows even when the slideshow fails. It
    // hands the event id to onOpenLibrary.
    OutlinedButton(onClick = { onOpenLibrary(e.id) }, Modifier.padding(top = 8.dp), content = ComposableSingletonsEventsTab.openLibraryLabel)
    // Deleting the event is offered only to managers.
    if (session.canManage) {
        SectionTitle(stringResource(R.string.event_delete_section))
        Text(stringResource(R.string.event_delete_hint), style = MaterialTheme.typography.bodySmall)
        KitTextButton(UIcons.delete, stringResource(R.string.event_delete), KitTone.Danger, { deleting.value = true })
    }
    // Confirming runs deleteEventAndBack, which receives onBack. The dialog also shows the event's
    // summary through EventDetailConfirmContent.
    if (deleting.value) {
        ConfirmDialog(
            stringResource(R.string.event_delete_title), stringResource(R.string.event_delete_desc),
            stringResource(R.string.event_delete_confirm),
            { session.run(scope) { deleteEventAndBack(session, e, onBack) } },
            { deleting.value = false },
            item = { EventDetailConfirmContent(e, zone) },
        )
    }
}
