package com.renvevia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class PlaylistSectionEmptyHint(
  private val session: Session,
  private val archived: Boolean,
  private val creating: MutableState<Boolean>,
) {
    /**
     * Readers and archived lists get a null cta, so only editors outside the archive are offered
     * creating a playlist.
     */
    @Composable
    fun LazyItemScope.Content() {
  // The action lives inside the card itself. Only those who can edit
  // (and never in the history) get the CTA; readers and the archive only read.
  EmptyHint(
    text = stringResource(R.string.playlists_empty),
    action = if (session.canEdit && !archived) stringResource(R.string.playlists_make) else null,
    onAction = remember { { creating.value = true } },
  )
    }
}
