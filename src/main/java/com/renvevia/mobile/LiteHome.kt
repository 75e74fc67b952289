/*
 * Builds the Lite home shell: a scaffold with a bottom tab bar, a stack of full-screen drawer
 * routes drawn over the tabs, and an account sheet opened from a gear. On entry it binds the local
 * send queue to the signed-in user and starts draining it. It turns an incoming share into a
 * Notice route plus snackbars, and calls LiteState.refresh every ten seconds. The tab, gear and
 * drawer state objects are handed down to LiteHomeContent and the navigation bar, so the children
 * change the same state the shell reads. Smaller helpers format a TV's busy message and provide
 * shared rows and labels.
 */
package com.renvevia.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvevia.shared.TvLoop
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LiteHome(snackbar: SnackbarHostState, share: SimpleShare?, openFull: (Route?) -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once per composition and kept across recompositions; it gets the shell's coroutine
    // scope.
    val state = remember { LiteState(scope) }
    // rememberSaveable keeps the selected tab across configuration changes, while the gear flag
    // and drawer stack are only remembered and reset when the activity is recreated.
    val tabState = rememberSaveable { mutableStateOf(LiteTab.Chat) }
    var tab by tabState
    val gearState = remember { mutableStateOf(false) }
    var showGear by gearState
    // The drawer is a stack of routes: the last element is the visible screen, and the tab bar
    // shows only when the stack is empty.
    val drawer = remember { mutableStateListOf<LiteRoute>() }
    val push: (LiteRoute) -> Unit = { drawer.add(it) }
    // Popping an empty stack does nothing, so an extra back press or a repeated pop cannot throw.
    val pop: () -> Unit = { if (drawer.isNotEmpty()) drawer.removeAt(drawer.lastIndex) }
    // The shell owns back while the drawer is open.
    BackHandler(enabled = drawer.isNotEmpty()) { pop() }
    val userId = session.store?.getString("user_id").orEmpty()

    // Bind the local queue to this sign-in, then start draining it.
    LaunchedEffect(session.token) {
        SendQueue.init(context)
        SendQueue.claim(userId)
        SendQueue.start(context, session.api, session.token, userId, session.store, session.onPolicy)
    }

    // A shared text reaches Lite as a notice; its problems show as snacks,
    // and the tab goes back to Chat.
    LaunchedEffect(share?.text, share?.problems) {
        // With no share, or a share that carries no text, no problems and no signed-out flag, the
        // effect leaves the tab and the drawer alone. A share that has only whileSignedOut set
        // still gets cleared and moves the tab to Chat.
        val s = share ?: return@LaunchedEffect
        if (s.text == null && s.problems.isEmpty() && !s.whileSignedOut) return@LaunchedEffect
        // For example, a share with text and two problems pushes one Notice, switches to Chat and
        // then shows the two snacks one after the other.
        s.text?.let { push(LiteRoute.Notice(it)) }
        val problems = s.problems // read before clear()
        s.clear()
        tab = LiteTab.Chat
        // showSnackbar suspends until each snack goes away, so problems show one at a time. They
        // run on the shell's scope: clear() changes this effect's key, which would cancel them here.
        scope.launch { problems.forEach { snackbar.showSnackbar(it) } }
    }

    // Keyed on Unit, so the loop runs for as long as LiteHome stays composed and ends when it
    // leaves. The first refresh runs at once, and each later one starts ten seconds after the
    // previous refresh returns.
    LaunchedEffect(Unit) {
        while (true) {
            state.refresh(session)
            delay(10_000)
        }
    }

    // With zero insets the scaffold adds no system-bar padding of its own, so the padding passed
    // to the content covers only the bottom bar and snackbar host.
    Scaffold(
        bottomBar = {
            if (drawer.isEmpty()) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                    windowInsets = WindowInsets(0, 0, 0, 0),
                ) { LiteHomeNavigationBarContent(tabState) }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding -> LiteHomeContent(padding, drawer, session, tabState, gearState, state, push, openFull, pop) }

    // Each callback closes the sheet first. Help then pushes the Help route, and the full-app
    // action calls openFull with a null route.
    if (showGear) {
        LiteGear(
            state = state,
            onDismiss = { showGear = false },
            onHelp = { showGear = false; push(LiteRoute.Help) },
            openFull = { showGear = false; openFull(null) },
        )
    }
}

/** Account sheet: who is signed in, settings, help and sign out. */
@Composable
private fun LiteGear(
    state: LiteState, onDismiss: () -> Unit,
    onHelp: () -> Unit,
    openFull: () -> Unit,
) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Recomposes whenever the queue emits, so the waiting count stays current while the sheet is
    // open.
    val qState by SendQueue.items.collectAsState()
    val userId = session.store?.getString("user_id").orEmpty()
    // Counts only this user's queued items, and this count decides whether sign-out asks first.
    val qMine = SendQueue.forOwner(qState, userId).size
    // Each switch starts from the stored setting. A toggle updates the local state, so the switch
    // moves at once, and also writes the new value to the store.
    var album by remember { mutableStateOf(PhoneAlbum.isOn(session.store)) }
    var prep by remember { mutableStateOf(UploadPrep.isOn(session.store)) }
    var askSignOut by remember { mutableStateOf(false) }
    // Remembered per session and scope so the same lambda serves the button and the dialog. It
    // stops the queue synchronously before the sign-out coroutine is launched.
    val signOut = remember(session, scope) {
        {
            SendQueue.stop()
            scope.launch { liteGearSignOut(session) }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
            .padding(bottom = 24.dp)) {
            // The header appears only after state.me has loaded. Until then the sheet starts at
            // the settings card.
            state.me?.let { me ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(me.account.name, 48.dp)
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(me.account.name, style = MaterialTheme.typography.titleMedium)
                        Text(me.user.email, color = Ulloo.muted, style = MaterialTheme.typography.bodyMedium)
                        Pill(roleName(me.user.role), modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }

            UCard(Modifier.padding(top = 16.dp)) {
                LiteRow(stringResource(R.string.lite_full_note_title), onClick = openFull)
            }

            Row(Modifier.fillMaxWidth().padding(top = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.album_title), style = MaterialTheme.typography.titleMedium)
                    // The description wording depends on whether PhoneAlbum.inGallery is set.
                    Text(
                        stringResource(if (PhoneAlbum.inGallery) R.string.album_desc_gallery
                        else R.string.album_desc_app),
                        color = Ulloo.muted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(checked = album, onCheckedChange = {
                    album = it
                    PhoneAlbum.set(session.store, it)
                })
            }

            Row(Modifier.fillMaxWidth().padding(top = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.settings_upload_smaller),
                        style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.settings_upload_smaller_desc),
                        color = Ulloo.muted, style = MaterialTheme.typography.bodySmall)
                }
                Switch(checked = prep, onCheckedChange = {
                    prep = it
                    UploadPrep.set(session.store, it)
                })
            }

            HorizontalDivider(Modifier.padding(vertical = 12.dp), color = Ulloo.line)

            TextButton(onClick = onHelp, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { helpLabel() }
            PrivacyLink(Modifier.fillMaxWidth().heightIn(min = 48.dp))
            // With no waiting items the button signs out at once. With one or more, it opens the
            // confirmation dialog first.
            OutlinedButton(
                onClick = { if (qMine > 0) askSignOut = true else signOut() },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(52.dp),
                shape = RoundedCornerShape(50),
            ) { signOutLabel() }
            DeleteAccountLink(Modifier.fillMaxWidth().padding(top = 4.dp))
            Text(
                stringResource(R.string.lite_footer,
                    stringResource(R.string.app_name), "0.13.0-beta.34"),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                color = Ulloo.muted, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // Confirm discards this user's queue before signing out. Cancel dismisses the whole sheet
    // instead of just the dialog, which leaves the queue running and drops askSignOut along with
    // the sheet's state.
    if (askSignOut) {
        // Items are still waiting: offer to send them first, or discard them
        // and sign out.
        ConfirmDialog(
            title = stringResource(R.string.lite_signout_waiting_title, qMine),
            message = stringResource(R.string.lite_signout_waiting),
            confirm = stringResource(R.string.lite_signout_discard),
            onConfirm = { SendQueue.discardAll(userId); signOut() },
            onDismiss = { askSignOut = false },
            icon = UIcons.logout,
            cancel = stringResource(R.string.lite_signout_send_first),
            onCancel = { onDismiss() },
        )
    }
}

/**
 * Shows an explanatory card with two actions, and the caller decides what back and dismiss do.
 */
@Composable
fun FullAppNote(onBack: () -> Unit, onDismiss: () -> Unit) {
    UCard(Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag("full-app-note")) {
        Text(stringResource(R.string.lite_full_note_title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.lite_full_note),
            modifier = Modifier.padding(top = 4.dp),
            color = Ulloo.muted, style = MaterialTheme.typography.bodyMedium,
        )
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onBack) { backLabel() }
            TextButton(onClick = onDismiss) { dismissLabel() }
        }
    }
}


/** The busy line for a TV; null when the TV is simply free (or unknown). */
@Composable
fun busyLine(loop: TvLoop?): String? {
    // The checks run in a fixed order. No loop or nothing playing gives null, and a screen that is
    // not online reports off before any busy state is looked at.
    if (loop == null) return null
    val playing = loop.playing ?: return null
    val screen = loop.screen
    if (screen.status != "online")
        return stringResource(R.string.lite_tv_off, screen.name)
    // A local override on an online screen gives the Wi-Fi message whether or not the playing item
    // is busy.
    screen.local?.override?.let {
        return stringResource(R.string.lite_busy_wifi, screen.name)
    }
    // This is reached only for an online screen with no local override, so a free screen gives
    // null.
    if (!playing.busy) return null
    // Shown as a local clock time.
    val until = playing.until?.let { Format.clockTime(it) }
    // The source picks the message family, and any source other than "override" or "event" falls
    // back to the schedule wording. For example, source "event" with until set gives
    // lite_busy_event_until with the screen name, item name and clock time.
    return when (playing.source) {
        "override" -> if (until != null)
            stringResource(R.string.lite_busy_override_until, screen.name, playing.name, until)
        else stringResource(R.string.lite_busy_override, screen.name, playing.name)
        "event" -> if (until != null)
            stringResource(R.string.lite_busy_event_until, screen.name, playing.name, until)
        else stringResource(R.string.lite_busy_event, screen.name, playing.name)
        else -> if (until != null)
            stringResource(R.string.lite_busy_schedule_until, screen.name, playing.name, until)
        else stringResource(R.string.lite_busy_schedule, screen.name, playing.name)
    }
}

/** An 8dp vertical gap. */
@Composable
fun Spacer8() = Spacer(Modifier.height(8.dp))

/** A tappable row: text + chevron. */
@Composable
fun LiteRow(text: String, onClick: () -> Unit) {
    // Because clickable comes before padding, the 14dp vertical padding is part of the tap area.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f))
        // The chevron has no content description, so only the row text is announced.
        Icon(UIcons.chevronRight, null, tint = Ulloo.muted)
    }
}

/**
 * These label helpers keep string lookups in one place for the buttons above.
 */
@Composable private fun helpLabel() = Text(stringResource(R.string.lite_help))

@Composable private fun signOutLabel() = Text(stringResource(R.string.sign_out))

@Composable private fun backLabel() = Text(stringResource(R.string.lite_back_to_simple))

@Composable private fun dismissLabel() = Text(stringResource(R.string.lite_got_it))
