package com.renvevia.mobile

import android.content.Context
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.ApiException
import com.renvevia.shared.LocalClient
import com.renvevia.shared.LocalStore
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * "Nearby" — find screen devices on this network and send them
 * images/videos.
 */

/** The "Nearby" page: the discovered devices and a way to add one by address. */
@Composable
fun NearbyScreen(onBack: () -> Unit) {
    var adding by remember { mutableStateOf(false) }
    // Bumped to re-read the saved-addresses list after one is added.
    var count by remember { mutableStateOf(0) }
    val context = LocalContext.current
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack) { Text("< Back") }
        Text(stringResource(R.string.nearby_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.nearby_desc),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        NearbyList(modifier = Modifier.padding(top = 12.dp), refresh = count)
        // A device can also be added by address; once saved, it appears in the list above.
        OutlinedButton(
            onClick = { adding = true },
            modifier = Modifier.padding(top = 12.dp),
        ) { Text(stringResource(R.string.nearby_add)) }
        Text(
            stringResource(R.string.nearby_add_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    if (adding) {
        TextFieldDialog(
            title = stringResource(R.string.nearby_add),
            label = stringResource(R.string.nearby_address),
            initial = "",
            confirm = stringResource(R.string.nearby_add_confirm),
            onConfirm = { raw ->
                NearbyAddresses.parse(raw)?.let { entered ->
                    // The device's name is filled in once it answers a probe.
                    NearbyAddresses.addManual(LocalStore(context), entered)
                    // Changing count restarts the LaunchedEffect keyed on refresh in NearbyList,
                    // which re-reads the saved addresses. An address that does not parse saves
                    // nothing.
                    count++
                }
            },
            onDismiss = { adding = false },
        )
    }
}

/** Lists the devices found on this network, with the actions that reach them. */
@Composable
fun NearbyList(
    modifier: Modifier = Modifier,
    refresh: Int = 0,
) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { LocalStore(context) }
    // Keyed by host:port so re-advertisements update rather than duplicate.
    val found = remember { mutableStateMapOf<String, Nearby>() }
    // The device the user is currently sending a file to.
    val sendTo = remember { mutableStateOf<Nearby?>(null) }
    var selected by sendTo

    // Without a local key there is no venue to browse for.
    if (session.localKey() == null) {
        Text(
            stringResource(R.string.nearby_no_key),
            color = MaterialTheme.colorScheme.error,
            modifier = modifier,
        )
        return
    }

    // Manually saved / remembered devices seed the list; re-read when `refresh` changes.
    LaunchedEffect(refresh) {
        NearbyAddresses.known(store).forEach { (host, port, name) ->
            found.putIfAbsent("$host:$port", Nearby(host, port, name))
        }
    }

    // Browse for this venue's devices while the page is shown.
    DisposableEffect(Unit) {
        val stop =
            discover(context, session.localKey()?.venue) { host, port, name ->
                found.putIfAbsent("$host:$port", Nearby(host, port, name))
            }
        // Discovery stops when this page leaves the composition.
        onDispose { stop() }
    }

    // Probe every device's status and keep them fresh.
    LaunchedEffect(Unit) {
        while (true) {
            // A snapshot is taken because probe writes into found while this loop runs. Devices
            // are probed one after another, so one slow device delays the rest, and the 10-second
            // wait starts after the last probe.
            found.values.toList().forEach { nearbyListProbe(found, session, it) }
            delay(10_000)
        }
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (found.isEmpty()) {
            Text(stringResource(R.string.nearby_searching), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        val probed = found.values.filter { it.status != null }
        // A device can be found more than once (by discovery and from a remembered address).
        // Entries are merged by the device's advertised id, or by host:port until that is known.
        val seen = mutableSetOf<String>()
        val deduped =
            found.values.filter {
                // The first entry in map order wins for each id. Unprobed entries fall back to
                // host:port, so they merge only with the same address.
                seen.add(it.status?.optString("id")?.takeIf(String::isNotBlank) ?: "${it.host}:${it.port}")
            }
        // Hide an unprobed find whose name a probed card already shows.
        val devices =
            deduped.filter { nb ->
                nb.status != null || probed.none { it.name == nb.name }
            }
        devices.sortedBy { it.name ?: it.host }.forEach { n ->
            Card(modifier = Modifier.fillMaxWidth()) {
                NearbyCardContent(n, session, scope, context, sendTo, found)
            }
        }
    }
    selected?.let { nb ->
        // Prefer the advertised name; fall back to the host.
        val label = nb.name ?: nb.host
        // Only the Wi-Fi path sends here; nothing goes through the cloud.
        SendToScreenDialog(
            target = label,
            publish = { _, _ -> },
            onDismiss = { selected = null },
            onSent = { scope.launch { nearbyListProbe(found, session, nb) } },
            localSend = { text, bg, language, file, minutes ->
                withContext(Dispatchers.IO) { sendNearbyContent(file, nb, text, bg, minutes, language, context, session) }
            },
        )
    }
}

// A client for one device, authenticated with this session's local key.
internal fun nearbyListClient(session: Session, n: Nearby) = LocalClient(n.host, n.port, { session.localKey() }, session.email)

// Asks a device for its status and stores the result (or the error) under its host:port.
internal suspend fun nearbyListProbe(found: SnapshotStateMap<String, Nearby>, session: Session, n: Nearby) {
    val updated =
        withContext(Dispatchers.IO) {
            try {
                val status = nearbyListClient(session, n).status()
                // A blank advertised name keeps the name already known.
                n.copy(name = status.optString("name").ifBlank { n.name }, status = status, error = null)
            } catch (e: ApiException) {
                // On failure the old status is cleared, while the last known name stays.
                n.copy(status = null, error = e.message)
            }
        }
    // This replaces the entry under the same host:port key that seeding and discovery use.
    found["${n.host}:${n.port}"] = updated
}

// Runs a client call as a session task, then re-probes the device.
internal fun act(
    session: Session,
    scope: CoroutineScope,
    found: SnapshotStateMap<String, Nearby>,
    n: Nearby,
    label: String? = null,
    block: (LocalClient) -> Unit,
) {
    session.run(scope, label) {
        withContext(Dispatchers.IO) { runNearbyAction(block, n, session) }
        // The re-probe runs only if block returns without throwing.
        nearbyListProbe(found, session, n)
    }
}

/** Sends a picked photo or video to a device, identified by its SHA-256 and size. */
fun sendFile(
    ctx: Context,
    client: LocalClient,
    uri: Uri,
    minutes: Int,
): JSONObject {
    val (name, mime) = describe(ctx, uri)
    // Anything other than an image or video is rejected before the file is read.
    val kind =
        when {
            mime.startsWith("image/") -> "image"
            mime.startsWith("video/") -> "video"
            else -> throw ApiException(-2, "Pick a photo or a video")
        }
    // Opened once here for the digest and again by the client for the upload.
    val open = {
        ctx.contentResolver.openInputStream(uri) ?: throw ApiException(-1, "Could not read $name")
    }
    val digest = MessageDigest.getInstance("SHA-256")
    var size = 0L
    // The size is counted from the bytes actually read, not taken from the provider.
    open().use { stream ->
        val buffer = ByteArray(65536)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            size += read
        }
    }
    // Lowercase hex, two digits per byte; a 32-byte digest gives 64 characters, and a byte of -1
    // becomes "ff".
    val sha = digest.digest().joinToString("") { "%02x".format(it) }
    // Only the last extension is dropped: "clip.final.mp4" becomes "clip.final", and a name
    // without a dot is kept whole.
    return client.showFile(kind, name.substringBeforeLast('.'), mime, minutes, size, sha, open)
}

/**
 * Browses the network for screen devices and reports each one found to [onFound].
 * Returns a function that stops the browse.
 */
fun discover(
    ctx: Context,
    venue: String?,
    onFound: (String, Int, String?) -> Unit,
): () -> Unit {
    // Without an NsdManager nothing is browsed, and the returned stop does nothing.
    val nsd = ctx.getSystemService(NsdManager::class.java) ?: return {}
    val mutex = Mutex()
    // SupervisorJob keeps one failed resolve from cancelling the others. Cancelling this scope on
    // stop abandons any queued or pending resolves.
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val listener = NsdDiscoveryListener(scope, mutex, nsd, venue, onFound)
    try {
        nsd.discoverServices("_ulloo._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
    } catch (e: Exception) {
        Log.w("Nearby", "couldn't browse the Wi-Fi", e)
        // Discovery never started here, so the listener is not registered and stop only cancels
        // the scope.
        return { scope.cancel() }
    }
    return {
        // Stopping can throw, for example if discovery already ended; ignoring that still lets the
        // scope be cancelled.
        runCatching { nsd.stopServiceDiscovery(listener) }
        scope.cancel()
    }
}
