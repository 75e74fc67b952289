package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.GameSession
import com.renvevia.shared.Playlist
import com.renvevia.shared.PlaylistItem
import com.renvevia.shared.PoseInfo
import kotlinx.coroutines.CoroutineScope

private fun draftValue(state: MutableState<PollDraft>) = state.value
private fun stringValue(state: MutableState<String>) = state.value
private fun templateValue(state: MutableState<GameTemplate?>) = state.value
private fun sessionValue(state: MutableState<GameSession?>) = state.value

private fun setOptionText(
    index: Int,
    state: MutableState<PollDraft>,
    text: String,
) = setDraft(state, draftValue(state).setOption(index, text))

// Tapping the option that is already marked correct clears the mark.
private fun setCorrectAmongFilled(
    selected: Boolean,
    index: Int,
    state: MutableState<PollDraft>,
) = setDraft(
    state,
    draftValue(state).copy(correctAmongFilled = if (selected) -1 else index),
)

private fun removeOptionAt(index: Int, state: MutableState<PollDraft>) =
    setDraft(state, draftValue(state).removeOption(index))

private fun submitGame(
    session: Session,
    scope: kotlinx.coroutines.CoroutineScope,
    label: String,
    draftState: MutableState<PollDraft>,
    kindState: MutableState<GameKind>,
    sessionState: MutableState<GameSession?>,
) {
    // The draft is read once at submit time, and that value goes to the action.
    val draft = draftValue(draftState)
    session.run(scope, label, createGameAction(session, draft, kindState, sessionState))
}

private fun submitWithPlaylist(
    session: Session,
    scope: CoroutineScope,
    genericLabel: String,
    templateState: MutableState<GameTemplate?>,
    namedFormat: String,
    template: GameTemplate,
    playlistState: MutableState<GameSession?>,
    target: Playlist?,
) {
    // The template is passed in as its own parameter, so clearing the state here does not take it
    // away from the action below.
    setTemplate(templateState, null)
    // A target playlist gives a label naming it; without one the generic label is used.
    val label = if (target != null) namedFormat.format(target.name) else genericLabel
    session.run(scope, label, playlistGameAction(session, template, target, playlistState))
}

private fun submitToPlaylist(
    session: Session,
    scope: CoroutineScope,
    format: String,
    sessionState: MutableState<GameSession?>,
    draftState: MutableState<PollDraft>,
    game: GameSession,
    target: Playlist,
) {
    setSession(sessionState, null)
    // A fresh draft that keeps only the current kind, so the question and options are emptied but
    // the kind does not reset.
    setDraft(draftState, PollDraft(kind = draftValue(draftState).kind))
    val label = format.format(target.name)
    session.run(scope, label, sessionPlaylistAction(session, target, game))
}

/** Creates a game on the server from the draft. */
private suspend fun createGame(
    session: Session,
    draft: PollDraft,
    eventId: String?,
): GameSession =
    session.api.createGame(
        session.token,
        draft.kind.api,
        draft.question.trim(),
        draft.requestOptions,
        draft.correctAmongFilled,
        draft.handsUp && draft.kind.hasAnswers,
        eventId,
    )

/** Append a game to a playlist — fetch, append, save. */
private suspend fun addToPlaylist(
    session: Session,
    playlistId: String,
    gameId: String,
) {
    // The playlist is read first because the update sends the full item list, with the new game
    // appended last.
    val current = session.api.playlist(session.token, playlistId)
    session.api.updatePlaylist(
        session.token,
        playlistId,
        null,
        current.items + PlaylistItem(gameId = gameId),
    )
}

@Composable
fun kindName(kind: GameKind): String = stringResource(
    when (kind) {
        GameKind.Poll -> R.string.game_kind_poll
        GameKind.Trivia -> R.string.game_kind_trivia
        GameKind.Requests -> R.string.game_kind_requests
        GameKind.Pose -> R.string.game_kind_pose
        GameKind.Mirror -> R.string.game_kind_mirror
    }
)

/**
 * Chips for toggling poses from the catalog; a chip is selected when the
 * pose id is in [picked].
 */
@Composable
private fun PosePicker(
    catalog: List<PoseInfo>,
    picked: List<String>,
    onToggle: (String) -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        catalog.forEach { pose ->
            val index = picked.indexOf(pose.id)
            FilterChip(
                selected = index >= 0,
                onClick = { onToggle(pose.id) },
                label = { PosePickerLabel(index = index, pose = pose) },
            )
        }
    }
}
