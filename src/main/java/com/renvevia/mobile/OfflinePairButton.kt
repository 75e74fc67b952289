/*
 * Renders the pair-with-PIN button and runs pairing when it is clicked. Its inputs and feedback
 * all live in MutableState holders owned by the caller. The button reads the PIN, address, name
 * and any scanned invite, and writes the busy and error state. A click parses the address, then
 * launches a coroutine on the given scope that pairs on an IO thread. On success it passes the new
 * OfflineScreen and the returned key to onPaired.
 */
package com.renvevia.mobile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.renvevia.shared.ApiException
import com.renvevia.shared.LocalClient
import com.renvevia.shared.OfflineScreen
import com.renvevia.shared.PairInvite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The pair-with-PIN button on the add-screen dialog.
 */
internal class OfflinePairButton(
    private val badAddress: String,
    private val scope: CoroutineScope,
    private val phone: String,
    private val onPaired: (OfflineScreen, String) -> Unit,
    private val busyState: MutableState<Boolean>,
    private val pinState: MutableState<String>,
    private val addressState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val scannedState: MutableState<PairInvite?>,
    private val nameState: MutableState<String>,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = click(),
            enabled = enabled(),
        ) { Text(text()) }
    }

    /**
     * Enabled only while idle, with exactly six PIN characters and a non-blank address, so a PIN
     * of "12345" keeps it disabled.
     */
    private fun enabled(): Boolean = !busyState.value
        && pinState.value.length == 6 && addressState.value.isNotBlank()

    @Composable
    private fun text(): String = stringResource(
        if (busyState.value) R.string.offline_pairing else R.string.offline_pair,
    )

    @Composable
    private fun click(): () -> Unit {
        // The lambda is rebuilt only when one of these four keys changes; the state values are
        // read when the click happens, not when it is remembered.
        return remember(badAddress, scope, phone, onPaired) {
            {
                val addr = NearbyAddresses.parse(addressState.value)
                // If the address does not parse, the badAddress message is shown and no request
                // starts.
                if (addr == null) {
                    errorState.value = badAddress
                } else {
                    // Busy is set before launching so the button disables at once and a second
                    // click cannot start a parallel pair.
                    busyState.value = true
                    errorState.value = null
                    scope.launch {
                        try {
                            // The fingerprint rides along only when the scanned invite is
                            // for the very address being paired.
                            val invite = scannedState.value
                                ?.takeIf { it.host == addr.first && it.port == addr.second }
                            // No key is given because pairing is what returns one; pin is the
                            // matching invite's fingerprint, or null.
                            val c = LocalClient(
                                host = addr.first,
                                port = addr.second,
                                key = { null },
                                by = phone,
                                pin = invite?.fp,
                            )
                            val reply = withContext(Dispatchers.IO) {
                                c.pair(pinState.value, nameState.value.takeIf { it.isNotBlank() })
                            }
                            // The reply must hold "id" and "key"; a missing "name" falls back to
                            // the typed name.
                            onPaired(
                                OfflineScreen(
                                    id = reply.getString("id"),
                                    name = reply.optString("name", nameState.value),
                                    host = addr.first,
                                    port = addr.second,
                                    certSha = c.fingerprint,
                                ),
                                reply.getString("key"),
                            )
                        } catch (e: ApiException) {
                            // The finally block clears busy whether pairing succeeds or fails.
                            errorState.value = e.message
                        } finally {
                            busyState.value = false
                        }
                    }
                }
            }
        }
    }
}
