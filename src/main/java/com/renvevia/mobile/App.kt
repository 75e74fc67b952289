package com.renvevia.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renvevia.shared.ApiClient
import com.renvevia.shared.ApiException
import com.renvevia.shared.ClientId
import com.renvevia.shared.ClientPolicy
import com.renvevia.shared.LocalStore
import com.renvevia.shared.Roles
import java.io.IOException
import kotlinx.coroutines.launch

private const val KEY_ROLE = "user_role"

@Composable
fun App(
    api: ApiClient,
    store: LocalStore,
    shared: Uri? = null,
    onSharedDone: () -> Unit = {},
    simpleShare: SimpleShare? = null,
) {
    val context = LocalContext.current
    // Simple mode, seeded from disk.
    val simple = remember { mutableStateOf(SimpleMode.isOn(store)) }
    // Where the full app opens after leaving Simple mode.
    val route = remember { mutableStateOf<Route?>(null) }
    // `auth` is the source of truth for who's signed in.
    val authState = remember { mutableStateOf<AuthState>(AuthState.Checking) }
    var auth by authState
    // These flags survive activity recreation through rememberSaveable. Auth and policy use plain
    // remember, so they are rebuilt and the launch check runs again.
    val playGuest = rememberSaveable { mutableStateOf(false) }
    val offlineHome = rememberSaveable { mutableStateOf(false) }
    val policyState = remember { mutableStateOf<ClientPolicy?>(null) }
    var policy by policyState
    // One policy re-fetch shared by the client-id stamp callback and the resume observer.
    val scope = rememberCoroutineScope()
    // Keyed on scope and api, so recompositions reuse the same lambda. Each call launches a new
    // coroutine in the composition scope, and that scope is cancelled when App leaves composition.
    val refreshPolicy: () -> Unit = remember(scope, api) {
        { scope.launch { fetchPolicy(api, policyState) } }
    }

    // Re-fetch the policy whenever the client-id stamp changes.
    DisposableEffect(Unit) {
        // Assigning replaces any callback already held by ClientId.onStampChanged. With Unit as
        // the key, this runs once each time App enters composition.
        ClientId.onStampChanged = { refreshPolicy() }
        // Leaving composition swaps the no-op listener back in.
        StampListenerDisposer()
    }
    // Re-fetch the policy whenever the app comes back to the foreground.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshPolicy()
        }
        lifecycle.addObserver(observer)
        // If the lifecycle is already resumed, addObserver delivers ON_RESUME at once, so the
        // first composition also starts a policy fetch. Removing the observer on dispose, keyed on
        // the lifecycle, means a new lifecycle owner gets exactly one observer.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // On launch, ask the server who we are. A missing token is a quick signed-out, but a
    // transient failure with a stored token must not drop an existing login — fall back to
    // the stored role instead.
    LaunchedEffect(Unit) {
        val token = store.getString("user_token")
        auth = if (token == null) {
            AuthState.SignedOut
        } else {
            // Only an unauthorized ApiException ends the session. Any other ApiException keeps the
            // token. Exceptions that are not ApiException are not caught here.
            try {
                val me = api.me(token)
                AuthState.SignedIn(token, me.user.role, me.setupPending, me.user.mustChangePassword)
            } catch (e: ApiException) {
                if (e.isUnauthorized) {
                    // The token was rejected: forget it and sign out.
                    store.clear("user_token")
                    AuthState.SignedOut
                } else {
                    // Offline / server error: keep the stored login alive using its last-known role.
                    AuthState.SignedIn(token, store.getString(KEY_ROLE) ?: Roles.VIEWER)
                }
            }
        }
    }

    // The stored credentials are cleared before auth changes, so a relaunch finds no token and
    // starts signed out.
    val signOut: () -> Unit = remember(store) {
        {
            store.clear("user_token")
            store.clear(KEY_ROLE)
            store.clear("local_key")
            store.clear("user_id")
            // Stop the send queue so nothing keeps uploading for the signed-out account.
            SendQueue.stop()
            auth = AuthState.SignedOut
        }
    }

    // Force an update only when the server explicitly asks.
    val effective = policy?.takeIf { it.required }
    // Only SignedIn is exempt from a required update. Checking and SignedOut are both blocked.
    val signedInAuth = auth as? AuthState.SignedIn

    // A required update blocks everything except a signed-in session; its button opens the
    // support page.
    if (effective != null && signedInAuth == null) {
        UpdateRequiredScreen(effective, { openWebsiteSupport(context) }, null)
        return
    }
    when (val a = auth) {
        AuthState.Checking -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        AuthState.SignedOut -> {
            if (playGuest.value) {
                BackHandler { playGuest.value = false }
                GuestCastScreen(onBack = { playGuest.value = false })
            } else if (offlineHome.value) {
                BackHandler { offlineHome.value = false }
                OfflineHome(onBack = { offlineHome.value = false })
            } else {
                // The signed-out flow sees the current policy, which stays null until a fetch
                // completes.
                CompositionLocalProvider(LocalPolicy provides policy) {
                    AppAuthColumn(shared, onSharedDone, simpleShare, api, playGuest, offlineHome, store, authState)
                }
            }
        }
        is AuthState.SignedIn -> {
            // Remembered without keys, so the same snackbar state survives Session rebuilds.
            val snackbar = remember { SnackbarHostState() }
            // Keyed on a, so a new SignedIn value builds a fresh Session while recompositions
            // reuse it. onSignOut reads the current auth when called, not when built.
            val session = remember(a) {
                Session(
                    api = api,
                    token = a.token,
                    role = a.role,
                    snackbar = snackbar,
                    // A stale 401 must never bounce a user who has since signed in again:
                    // only sign out if this token is still the current one.
                    onSignedOut = { if ((auth as? AuthState.SignedIn)?.token == a.token) signOut() },
                    store = store,
                    onPolicy = { policy = it },
                    appScope = scope,
                )
            }
            val prefs = remember { LanguagePrefs(store) }
            // Best-effort: server UI settings (built-ins stay on failure), then policy, email and,
            // for managers, the pairing key.
            LaunchedEffect(a) {
                // Separate try blocks mean a failed UI settings fetch does not skip the policy,
                // email and key refresh.
                try {
                    session.ui = api.uiSettings()
                } catch (e: IOException) {
                    /* built-in fallbacks stay */
                }
                // The notice's language menu reads this cached list; the fallback stays on failure.
                try {
                    prefs.cache(api.languagesJson())
                } catch (e: IOException) {
                }
                try {
                    val me = api.me(a.token)
                    me.policy?.let { policy = it }
                    store.putPreference("user_email", me.user.email)
                    if (Roles.canManage(a.role)) {
                        // A manager can pair; pull and cache the key.
                        store.saveLocalKey(api.localKey(a.token))
                    } else {
                        // Not a manager: drop any stale cached key.
                        store.clear("local_key")
                    }
                } catch (e: ApiException) {
                    /* best-effort */
                }
            }
            val firstRun = remember(a) { mutableStateOf(Onboarding.firstRunPending(store)) }
            // Set when setup has just finished, so the first run greets the new venue.
            val afterSetup = rememberSaveable { mutableStateOf(false) }
            val helpWhileBlocked = remember { mutableStateOf(false) }
            CompositionLocalProvider(
                LocalSession provides session,
                LocalLanguagePrefs provides prefs,
                LocalPolicy provides policy,
            ) {
                AppContent(
                    effective, helpWhileBlocked, signOut, a, store, firstRun, afterSetup, snackbar, simpleShare,
                    context, shared, onSharedDone, authState, simple, route,
                )
            }
        }
    }
}

/** Signed-in shell: bottom navigation over the tabs plus a route stack. */
@Composable
internal fun Home(
    snackbar: SnackbarHostState,
    acceptInvite: Route? = null,
    onSimple: () -> Unit = {},
) {
    val tabState = rememberSaveable { mutableStateOf(Tab.Home) }
    var tab by tabState
    val store = LocalSession.current.store
    val fullNote = remember { mutableStateOf(SimpleMode.fullNotePending(store)) }
    // Section of the Content tab to open: 0 library, 1 playlists, 2 schedule.
    val contentSectionState = rememberSaveable { mutableIntStateOf(0) }
    var contentSection by contentSectionState
    // Navigation stack over the tabs, seeded with the initial route; back pops it.
    val stack = remember { mutableStateListOf<Route>().apply { if (acceptInvite != null) add(acceptInvite) } }
    // push and pop are remembered once and capture the same stack. That stack is seeded from
    // acceptInvite only on Home's first composition.
    val push: (Route) -> Unit = remember { { stack.add(it) } }
    // Popping an empty stack does nothing.
    val pop: () -> Unit = remember { { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) } }
    // Back only pops the stack; when it's empty, system back falls through.
    BackHandler(stack.isNotEmpty()) { pop() }
    // Selected screen scope, shared with the tabs via LocalScope.
    val scopeState = remember { ScopeState() }
    // Open a specific event's library: select it, clear the stack and switch to the Content tab.
    val openLibrary: (String) -> Unit = remember(scopeState) {
        { eventId ->
            scopeState.eventId = eventId
            // Clearing the stack brings the bottom bar back, because it shows only when the stack
            // is empty.
            stack.clear()
            contentSection = 0
            tab = Tab.Content
        }
    }
    // Getting-started checklist targets: each row jumps to its screen.
    val go: (com.renvevia.mobile.ChecklistTarget) -> Unit = remember(push) {
        {
            when (it) {
                com.renvevia.mobile.ChecklistTarget.Pair -> push(Route.Pair)
                com.renvevia.mobile.ChecklistTarget.Library -> { contentSection = 0; tab = Tab.Content }
                com.renvevia.mobile.ChecklistTarget.Playlists -> { contentSection = 1; tab = Tab.Content }
                com.renvevia.mobile.ChecklistTarget.Schedule -> { contentSection = 2; tab = Tab.Content }
                com.renvevia.mobile.ChecklistTarget.Team -> push(Route.Invite)
            }
        }
    }
    Scaffold(
        bottomBar = {
            // Hidden while a route is on the stack.
            if (stack.isEmpty()) {
                // Zero insets stop the bar from adding system-bar padding of its own.
                NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer, windowInsets = WindowInsets(0, 0, 0, 0)) {
                    HomeNavigationContent(tabState)
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        CompositionLocalProvider(LocalScope provides scopeState) {
        HomeContent(padding, stack, store, onSimple, tabState, fullNote, push, go, contentSectionState, pop, openLibrary)
        }
    }
}

/**
 * runCatching swallows a failure to start the activity, for example when no app handles
 * ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context.
 */
fun openWebsiteSupport(context: Context) { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/support")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
