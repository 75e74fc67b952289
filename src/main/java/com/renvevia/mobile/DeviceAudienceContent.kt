/*
 * Renders the audience-counting setting as a padded row, with a title and description on the left
 * and a switch on the right. The switch shows the given response's countAudience flag. Toggling it
 * hands the matching message and an updateAudienceCount call for the new value to session.run,
 * which runs on the caller's scope.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvevia.shared.DeviceResponse

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.DeviceAudienceContent(
    response: DeviceResponse,
    session: Session,
    scope: CoroutineScope,
    msgOn: String,
    msgOff: String,
    device: Loader<DeviceResponse>
) {
    Row(
        Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The weight gives the text column all width the switch leaves, so long descriptions wrap
        // instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.audience_title), fontWeight = FontWeight.SemiBold)
            Text(
                stringResource(R.string.audience_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The switch shows response.countAudience rather than local state, so it only moves once a
        // new response is passed in; until then, a tap leaves it at its old position.
        Switch(
            checked = response.countAudience,
            onCheckedChange = { on ->
                // The reload after the call shows what the server now holds, not just the value
                // that was requested.
                session.run(scope, if (on) msgOn else msgOff) { updateAudienceCount(session, response, on, device) }
            })
    }
}
