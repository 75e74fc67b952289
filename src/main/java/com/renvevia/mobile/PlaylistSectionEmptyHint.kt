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
  // A acção vive dentro do próprio card. Só quem pode editar
  // (e nunca no histórico) recebe o CTA — leitor e arquivo só leem.
  EmptyHint(
    text = stringResource(R.string.playlists_empty),
    action = if (session.canEdit && !archived) stringResource(R.string.playlists_make) else null,
    onAction = remember { { creating.value = true } },
  )
    }
}
