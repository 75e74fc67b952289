/*
 * Keeps the events tab's button labels as row-scoped composable vals in one object, each created
 * once and reused. Each one renders a single Text whose words come from a string resource resolved
 * at composition. shareGameLabel, shareLabel and shareLinkLabel read the same resource, so they
 * show identical text but stay separate instances.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsEventsTab {

    internal val newEventLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.events_new))
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back))
    }

    internal val addToPlaylistLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.playlist_add))
    }

    internal val addSegmentLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.event_add_segment))
    }

    internal val openLibraryLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.event_open_library))
    }

    internal val shareGameLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.share))
    }

    internal val approveLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.approve))
    }

    /**
     * This label is drawn in the theme's error color, as revokeLabel is, which sets the two apart
     * from the default-colored labels.
     */
    internal val rejectLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.reject), color = MaterialTheme.colorScheme.error, )
    }

    internal val shareLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.share))
    }

    /**
     * The fixed literal prefix is joined in front of the resource text, so it appears in every
     * locale while the rest follows the current language.
     */
    internal val addGameLabel: @Composable RowScope.() -> Unit = {
        Text("\ud83d\udcca \ud83e\udde0 \ud83c\udfb5  " + stringResource(R.string.event_add_game))
    }

    internal val shareLinkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.share))
    }

    internal val revokeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.revoke), color = MaterialTheme.colorScheme.error)
    }

    internal val newLinkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.event_new_link))
    }

    internal val renewPhotoLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.event_photo_renew))
    }
}
