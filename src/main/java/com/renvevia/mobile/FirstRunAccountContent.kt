/*
 * Shows the account's timezone from a loaded Me and lets the user replace it with the phone's zone
 * or one picked in a dialog. Both paths send updateAccount through session.run on the given scope
 * and then reload the loader, so a fresh Me redraws this content. The dialog shows only while
 * editing is true, and dismissing it sets editing back to false.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.renvevia.shared.Me

import kotlinx.coroutines.CoroutineScope

internal class FirstRunAccountContent(
    private val phoneZone: String,
    private val session: Session,
    private val scope: CoroutineScope,
    private val loader: Loader<Me>,
    private val editing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(m: Me) {
        Text(
            m.account.timezone,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        // The button appears only when the two zone strings differ, so it hides once a reload
        // returns the phone's zone.
        if (m.account.timezone != phoneZone) {
            OutlinedButton({
                session.run(scope) {
                    session.api.updateAccount(session.token, timezone = phoneZone)
                    // Reload follows the update in the same block, so if updateAccount throws, the
                    // reload is not reached.
                    loader.reload()
                }
            }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.setup_tz_use_phone, phoneZone))
            }
        }
        if (editing.value) {
            TimeZoneDialog(
                current = m.account.timezone,
                onPick = { tz ->
                    session.run(scope) {
                        session.api.updateAccount(session.token, timezone = tz)
                        loader.reload()
                    }
                },
                onDismiss = { editing.value = false },
            )
        }
    }
}
