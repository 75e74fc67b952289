/*
 * Implements the game builder screen in Compose. The user picks an event, a quick-start template
 * or a game kind, edits one PollDraft that is replaced on every change, sees it in a mock TV
 * preview, and creates the game on the server. Validation comes from draft.problem, which gates
 * the create button. A created game is held in gameSession, which opens a playlist picker. A
 * template opens a dialog that can create its game and append it to a playlist in one coroutine.
 * Server work runs through session.run on a remembered coroutine scope.
 */
package com.renvevia.mobile

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvevia.shared.GameSession
import com.renvevia.shared.Playlist
import com.renvevia.shared.PlaylistItem
import com.renvevia.shared.PoseInfo
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Indexed by option position; every caller takes index modulo the list size, so options beyond the
 * palette reuse colors from the start.
 */
private val answerColors: List<Color> = KitAnswers.colors
/**
 * Fixed preview shares for the first six bars, summing to 1.0; positions past the list fall back
 * to 0.02 in TvPreview.
 */
private val sampleShares: List<Float> = listOf(0.42f, 0.27f, 0.17f, 0.09f, 0.03f, 0.02f)
/**
 * Canned track and vote pairs shown only in the Requests preview; a vote count above 1 adds a "×n"
 * suffix.
 */
private val sampleRequests: List<Pair<String, Int>> = listOf(
    "Kesariya" to 3,
    "Tum Hi Ho" to 2,
    "Kala Chashma" to 1,
)

/**
 * Owns all builder state. preEvent, when given, takes precedence over the app-wide event, and
 * onBack is only wired to the back text button.
 */
@Composable
fun PollBuilder(preEvent: String?, onBack: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val app = LocalScope.current
    // This events list serves two purposes: the scope bar (non-archived only) and resolving the
    // current event by id (all events).
    val events = rememberLoader { session.api.events(session.token) }
    // Unlike eventId, the draft sits in plain remember, so only eventId is restored from saved
    // state after the activity is recreated.
    var draft by remember { mutableStateOf(PollDraft()) }
    // Picks preEvent first, then the event already selected app-wide; either may be null, in which
    // case games are created without an event.
    var eventId by rememberSaveable { mutableStateOf(preEvent ?: app.eventId) }
    // A non-null value opens QuickStartDialog for that template; setting it back to null closes
    // the dialog.
    var templateShown by remember { mutableStateOf<GameTemplate?>(null) }
    // Holds the game just created from the draft; while non-null, the PutOnScreen picker is shown.
    var gameSession by remember { mutableStateOf<GameSession?>(null) }
    // Null while events load or when the id matches none, and then the template row is asked for
    // templates of a null kind.
    val event = events.data?.firstOrNull { it.id == eventId }
    // Resolved here because stringResource is composable and cannot be called inside the coroutine
    // lambdas that show the snackbar.
    val createdLine = stringResource(R.string.game_created)

    val poses = rememberLoader { session.api.poses(session.token) }
    val devicesLoader = rememberLoader { session.api.listDevices(session.token) }
    // Counts only devices whose capabilities report hasCamera == true; a device with null
    // capabilities counts as having no camera. For example, three devices of which one has a
    // camera gives 1.
    val cameras = devicesLoader.data.orEmpty().count { it.capabilities?.hasCamera == true }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        TextButton(onBack) { Text(stringResource(R.string.back)) }
        Text(stringResource(R.string.game_builder_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.game_builder_sub),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // --- Where the game runs --------------------------------------------
        Label(stringResource(R.string.game_where))
        ScopeBar(
            venues = events.data.orEmpty().filter { !it.archived },
            eventId = eventId,
            onEventId = { eventId = it },
        )

        // --- Quick-start templates ------------------------------------------
        Label(stringResource(R.string.game_quick_start))
        // The subtitle is formatted with the fixed number 10.
        Text(
            stringResource(R.string.game_quick_start_sub, 10),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // Items are keyed by template id; LazyRow requires these keys to be unique among the
            // templates returned.
            items(
                PollDraft.templates(event?.kind),
                key = { it.id },
            ) { template ->
                TemplateCard(template) { templateShown = template }
            }
        }

        // --- Or build from a game kind --------------------------------------
        Label(stringResource(R.string.game_or_build))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each KindCard receives this RowScope so it can apply weight(1f), which makes the
            // three cards split the row width equally.
            KindCard(this, GameKind.Poll, R.string.game_kind_poll, R.string.game_kind_poll_desc, draft.kind) { draft = draft.withKind(it) }
            KindCard(this, GameKind.Trivia, R.string.game_kind_trivia, R.string.game_kind_trivia_desc, draft.kind) { draft = draft.withKind(it) }
            KindCard(this, GameKind.Requests, R.string.game_kind_requests, R.string.game_kind_requests_desc, draft.kind) { draft = draft.withKind(it) }
        }
        // Pose and mirror sit on a second row.
        Row(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Two weighted cards here, so each takes half the row, wider than the three cards
            // above.
            KindCard(this, GameKind.Pose, R.string.game_kind_pose, R.string.game_kind_pose_desc, draft.kind) { draft = draft.withKind(it) }
            KindCard(this, GameKind.Mirror, R.string.game_kind_mirror, R.string.game_kind_mirror_desc, draft.kind) { draft = draft.withKind(it) }
        }
        // Shown only for kinds that need a camera. The privacy line is always appended, and the
        // note turns to the error color when no camera device was counted.
        if (draft.kind.needsCamera) {
            val note = (if (cameras > 0) {
                stringResource(R.string.game_camera_ok, cameras)
            } else {
                stringResource(R.string.game_camera_none)
            }) + " " + stringResource(R.string.game_camera_privacy)
            Text(
                note,
                Modifier.padding(top = 8.dp),
                color = if (cameras > 0) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Input longer than MAX_QUESTION is not truncated. The field only flags it, and the
        // counter shows for example "130/120" in that case.
        val question = draft.question
        OutlinedTextField(
            value = question,
            onValueChange = { draft = draft.copy(question = it) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            label = {
                Text(
                    stringResource(
                        when (draft.kind) {
                            // The same field serves as prompt, pose title or mirror caption
                            // depending on the kind; Poll and Trivia both use the question label.
                            GameKind.Requests -> R.string.game_prompt
                            GameKind.Pose -> R.string.game_pose_title
                            GameKind.Mirror -> R.string.game_mirror_caption
                            else -> R.string.game_question
                        },
                    ),
                )
            },
            supportingText = { Text("${draft.question.length}/${PollDraft.MAX_QUESTION}") },
            isError = draft.question.length > PollDraft.MAX_QUESTION,
        )

        // --- Pose game: the shapes on offer ---------------------------------
        if (draft.kind == GameKind.Pose) {
            // The label is formatted with the number of picked poses and a fixed 8.
            Label(
                stringResource(
                    R.string.game_poses,
                    draft.poses.size,
                    8,
                ),
            )
            // Despite its name, this is the full loaded catalog, empty until loading finishes; the
            // current selection comes from draft.poses.
            val picked = poses.data.orEmpty()
            PosePicker(
                catalog = picked,
                picked = draft.poses,
                onToggle = { draft = draft.togglePose(it) },
            )
        }

        // --- Options ------------------------------------------------------
        if (draft.kind.hasAnswers) {
            // Options are offered only for kinds whose hasAnswers is true.
            Label(stringResource(R.string.game_options))
            if (draft.kind == GameKind.Trivia) {
                Text(stringResource(R.string.game_mark_correct), style = MaterialTheme.typography.bodySmall)
            }
            Column(Modifier.animateContentSize()) {
                // Rows are addressed by position, so every callback below acts on the index
                // captured for that row.
                draft.options.forEachIndexed { index, text ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(vertical = 3.dp),
                    ) {
                        // Same badge as the preview bars, at 32dp, so option letters and colors
                        // match what the TV shows.
                        LetterBadge(index, 32)
                        OutlinedTextField(
                            value = text,
                            onValueChange = { value ->
                                draft = draft.setOption(index, value)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 8.dp),
                            singleLine = true,
                            placeholder = { Text(stringResource(R.string.game_option_hint, PollDraft.letter(index))) },
                        )
                        if (draft.kind == GameKind.Trivia) {
                            val isCorrect = draft.correct == index
                            // Tapping the marked option does nothing here, so the answer mark can
                            // be moved but not cleared from this button.
                            IconButton(onClick = { if (!isCorrect) draft = draft.copy(correct = index) }) {
                                Icon(
                                    if (isCorrect) UIcons.checkCircle else UIcons.check,
                                    contentDescription = stringResource(R.string.kit_right_answer),
                                    tint = if (isCorrect) Ulloo.good else Ulloo.muted,
                                )
                            }
                        }
                        // Options are removed by position, not by text, so an identical sibling is
                        // kept, and the trivia answer stays on its own option.
                        if (draft.canRemoveOption) {
                            // Shown only while the draft allows removal, so the option count
                            // cannot drop below what canRemoveOption permits.
                            KitIconButton(
                                UIcons.close,
                                stringResource(R.string.kit_remove_option),
                                KitTone.Neutral,
                                { draft = draft.removeOption(index) },
                            )
                        }
                    }
                }
                // The label shows the current count against the limit, for example "3/4" with
                // hands-up on, or "3/6" with it off.
                if (draft.canAddOption) {
                    TextButton(onClick = { draft = draft.addOption() }) {
                        Text(stringResource(R.string.game_add_option, draft.options.size, if (draft.handsUp) 4 else 6))
                    }
                }

                // Hands-up toggle; with it on, the option limit shown drops from six to four.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(top = 6.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.game_hands_up), fontWeight = FontWeight.SemiBold)
                        Text(
                            stringResource(R.string.game_hands_up_desc),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The switch only flips the flag; options already present above four are left
                    // in place.
                    Switch(
                        checked = draft.handsUp,
                        onCheckedChange = { draft = draft.copy(handsUp = it) },
                    )
                }
            }
        }

        // --- Live preview --------------------------------------------------
        Label(stringResource(R.string.game_preview))
        // Passes the loaded pose catalog so camera-kind previews can show pose labels and hints.
        TvPreview(draft, poseWatched = poses.data.orEmpty())

        // --- Checks, then go -----------------------------------------------
        draft.problem?.let { problem ->
            Text(
                stringResource(
                    when (problem) {
                        // This when has no else branch, so it compiles only while these seven
                        // cases cover every Problem value.
                        PollDraft.Problem.NoQuestion -> R.string.game_problem_question
                        PollDraft.Problem.QuestionTooLong -> R.string.game_problem_long
                        PollDraft.Problem.TooFewOptions -> R.string.game_problem_options
                        PollDraft.Problem.DuplicateOptions -> R.string.game_problem_duplicate
                        PollDraft.Problem.NoAnswer -> R.string.game_problem_answer
                        PollDraft.Problem.NoPoses -> R.string.game_problem_poses
                        PollDraft.Problem.TooManyForHands -> R.string.game_problem_hands
                    },
                ),
                Modifier.padding(top = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The button stays disabled while any problem remains or the session cannot edit. On
        // success, gameSession is set, which opens PutOnScreen.
        Button(
            onClick = {
                session.run(scope) {
                    // A null eventId here creates the game without an event.
                    gameSession = createGame(session, draft, eventId)
                    session.snackbar.showSnackbar(createdLine)
                }
            },
            enabled = draft.problem == null && session.canEdit,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 24.dp),
        ) { Text("${draft.kind.emoji}  ${stringResource(R.string.game_create)}") }
    }

    // Resolving the resource with a literal "%s" leaves a placeholder to fill later. If the
    // resource is "Created on %1$s", this yields "Created on %s", and format("Main") then gives
    // "Created on Main".
    val createdOn = stringResource(R.string.game_created_on, "%s")
    // Only one template dialog exists at a time, driven by templateShown.
    templateShown?.let { pick ->
        val venue = eventId
        // The event's own playlist becomes the dialog's preselected playlist; it is null when no
        // event is resolved.
        val screen = event?.playlistId
        // onEdit copies the template into the draft for editing instead of creating anything.
        QuickStartDialog(
            template = pick,
            eventId = venue,
            selectedPlaylistId = screen,
            onDismiss = { templateShown = null },
            onEdit = {
                draft = PollDraft.from(pick)
                templateShown = null
            },
            onSelect = { playlist ->
                session.run(scope) {
                    // Creates from the template itself, not from the current draft, and uses the
                    // screen's eventId rather than the chosen playlist's event.
                    val created = createGame(session, PollDraft.from(pick), eventId)
                    // The dialog is cleared only after both server calls return, so it stays open
                    // while they run.
                    addToPlaylist(session, playlist.id, created.id)
                    templateShown = null
                    session.snackbar.showSnackbar(createdLine)
                    session.snackbar.showSnackbar(createdOn.format(playlist.name))
                }
            },
        )
    }

    // Same literal "%s" placeholder approach as createdOn, filled with the playlist name once the
    // append succeeds.
    val addedTo = stringResource(R.string.game_added_to, "%s")
    val fresh = gameSession
    // The value is copied into a local first so the lambdas below use a non-null game even after
    // gameSession is cleared.
    if (fresh != null) {
        PutOnScreen(
            fresh,
            openPlaylist = { playlist ->
                session.run(scope) {
                    // The draft is reset to empty but keeps its kind, so the next game starts on
                    // the same kind card.
                    addToPlaylist(session, playlist.id, fresh.id)
                    gameSession = null
                    draft = PollDraft(kind = draft.kind)
                    session.snackbar.showSnackbar(addedTo.format(playlist.name))
                }
            },
            onClose = {
                gameSession = null
                draft = PollDraft(kind = draft.kind)
            },
        )
    }
}

/**
 * These readers and the setters further down let the plain functions operate on MutableState
 * holders without compose delegates.
 */
private fun draftValue(state: MutableState<PollDraft>) = state.value
private fun stringValue(state: MutableState<String>) = state.value
private fun templateValue(state: MutableState<GameTemplate?>) = state.value
private fun sessionValue(state: MutableState<GameSession?>) = state.value

/**
 * Applies setOption to the current draft and stores the result back into the same state.
 */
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
    draftValue(state).copy(correct = if (selected) -1 else index),
)

/**
 * Removes by position through removeOption and writes the new draft back.
 */
private fun removeOptionAt(index: Int, state: MutableState<PollDraft>) =
    setDraft(state, draftValue(state).removeOption(index))

/**
 * The draft is read once at call time, and the action captures that snapshot, so edits made while
 * the request runs do not change what is sent.
 */
private fun submitGame(
    session: Session,
    scope: kotlinx.coroutines.CoroutineScope,
    label: String,
    draftState: MutableState<PollDraft>,
    kindState: MutableState<GameKind>,
    sessionState: MutableState<GameSession?>,
) {
    val draft = draftValue(draftState)
    // createGameAction creates the game with a null event and, on success, stores the game and the
    // draft's kind into the two states.
    session.run(scope, label, createGameAction(session, draft, kindState, sessionState))
}

/**
 * Runs the template's game creation; with a target it appends to that playlist, otherwise the game
 * is parked in playlistState.
 */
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
    // The dialog is closed before the request starts, whereas the inline onSelect in PollBuilder
    // clears it only after both calls finish.
    setTemplate(templateState, null)
    // For example, namedFormat "Added to %s" with a target named "Main" gives "Added to Main"; a
    // null target uses genericLabel.
    val label = if (target != null) namedFormat.format(target.name) else genericLabel
    session.run(scope, label, playlistGameAction(session, template, target, playlistState))
}

/**
 * Clears the picker and resets the draft to its kind first, then appends the game to target under
 * a label built from format.
 */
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
    setDraft(draftState, PollDraft(kind = draftValue(draftState).kind))
    // format is expected to carry one %s, which receives the playlist name.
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
    // Fetches the playlist's current items immediately before saving, then appends the new item at
    // the end; a game already in the list is added again as a second item.
    val current = session.api.playlist(session.token, playlistId)
    // The third argument is passed as null and the full item list as the fourth.
    session.api.updatePlaylist(
        session.token,
        playlistId,
        null,
        current.items + PlaylistItem(gameId = gameId),
    )
}

/**
 * Maps each kind to the same name strings the kind cards use; the when is exhaustive, so a new
 * GameKind must be added here.
 */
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
    // Chips wrap onto new lines as needed; a pose's position in picked drives both its selected
    // state and its numbered label.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        catalog.forEach { pose ->
            val index = picked.indexOf(pose.id)
            // The chip counts as selected when the pose id is found in picked (index ≥ 0);
            // onToggle receives the id and leaves add or remove to the caller.
            FilterChip(
                selected = index >= 0,
                onClick = { onToggle(pose.id) },
                label = { PosePickerLabel(index = index, pose = pose) },
            )
        }
    }
}

// The card that presents one game template, with its kind, question and answer status.
@Composable
private fun TemplateCard(template: GameTemplate, onClick: () -> Unit) {
    // A fixed 176dp width, together with the three-line question below, keeps cards in the row the
    // same size.
    Card(onClick = onClick, modifier = Modifier.width(176.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(template.kind.emoji, fontSize = 20.sp)
                // Adds " · ✋" for hands-up templates and " · 📷" for camera kinds, after the kind
                // name.
                Text(
                    kindName(template.kind) +
                        (if (template.handsUp) " · ✋" else "") +
                        (if (template.kind.needsCamera) " · 📷" else ""),
                    modifier = Modifier.padding(start = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // minLines and maxLines are both 3, so short questions pad out and long ones end with
            // an ellipsis.
            Text(
                template.question,
                modifier = Modifier.padding(vertical = 6.dp),
                minLines = 3, maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
            )
            // Templates needing the user's answers are shown in the tertiary color; all others get
            // the "ready" text in the good color.
            Text(
                stringResource(if (template.needsYourAnswers) R.string.game_needs_answers else R.string.game_ready),
                style = MaterialTheme.typography.labelSmall,
                color = if (template.needsYourAnswers) MaterialTheme.colorScheme.tertiary else Ulloo.good,
            )
        }
    }
}

// Quick-start dialog: previews the poll of a template and lets the user pick the
// playlist it goes on.
@Composable
private fun QuickStartDialog(
    template: GameTemplate,
    eventId: String?,
    selectedPlaylistId: String?,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onSelect: (Playlist) -> Unit,
) {
    // Chooses a target playlist and either creates and adds the game, dismisses, or hands off to
    // editing. Playlist choice follows the resolution below.
    val session = LocalSession.current
    // Keyed on eventId, so the playlist list reloads when the event changes.
    val playlists = rememberLoader(eventId) {
        session.api.playlists(session.token, scopeParam(eventId))
    }
    // The account's fallback playlist, used when no playlist id was passed in.
    val me = rememberLoader { session.api.me(session.token) }
    // The playlist id picked in the picker; null defers to the passed-in or fallback playlist.
    var selectedPlaylist by remember { mutableStateOf<String?>(null) }
    // Set when the user picked "don't add" in the picker.
    var noPlaylist by remember { mutableStateOf(false) }
    // Opens the PickerDialog below, whose first entry stands for "don't add".
    var showPicker by remember { mutableStateOf(false) }
    // Empty while playlists load; currentPlaylist then resolves to null, and the confirm button
    // becomes Close.
    val playlistList = playlists.data.orEmpty()
    // "Don't add" means no playlist. Otherwise the picked playlist, else the passed-in or
    // fallback one, else the first playlist.
    val currentPlaylist = if (noPlaylist) null else {
        // Order: picked id, then the passed-in id, then the account fallback, then the first
        // playlist. If nothing was picked or passed and the fallback is "p2" and present, "p2"
        // wins; if "p2" is absent, the first playlist is used.
        playlistList.find { it.id == (selectedPlaylist ?: (selectedPlaylistId ?: me.data?.account?.fallbackPlaylistId)) }
            ?: playlistList.firstOrNull()
    }

    // Dismissing by tapping outside calls onDismiss, the same as the Close button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (currentPlaylist != null) {
                // The ?.let means this button never calls onSelect with null.
                Button(onClick = { currentPlaylist?.let(onSelect) }) {
                    // The label reads as "show on" plus the resolved playlist's name.
                    QuickStartButtonLabel(currentPlaylist?.name ?: stringResource(R.string.game_dont_add))
                }
            } else {
                // With "don't add" chosen, or no playlists at all, confirm becomes Close, so
                // nothing is created from this dialog.
                OutlinedButton(onClick = onDismiss) {
                    QuickStartCloseLabel()
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onEdit) {
                EditBeforeStartLabel()
            }
        },
        title = { Text(template.question, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Preview the poll content by rendering the template through a transient PollDraft.
                val draft = PollDraft.from(template)
                // ticketPrice loads the pose catalog for the preview, independently of the
                // builder's own pose loader.
                val ticketPrice = rememberLoader { session.api.poses(session.token) }
                // A 16:12 aspect ratio makes the dialog preview taller than the builder's default
                // 16:9.
                TvPreview(draft, 16f / 12f, ticketPrice.data.orEmpty())
                Text(
                    stringResource(R.string.game_crowd, 10),
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Where it goes: the current playlist, or the user picks another.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Mirrors the confirm button's target, so the user sees where the game will go
                    // before confirming.
                    val name = currentPlaylist?.name ?: stringResource(R.string.game_dont_add)
                    Text(stringResource(R.string.game_show_on, name), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = { showPicker = true }) {
                        PollBuilderPickLabel()
                    }
                }
            }
        },
    )

    // Picking only updates the local choice; nothing is sent until confirm.
    if (showPicker) {
        val noPlaylistText = stringResource(R.string.game_dont_add)
        // The leading null entry is the "don't add" choice and is labelled with the noPlaylistText
        // string.
        PickerDialog(
            title = stringResource(R.string.game_put_on_screen),
            items = listOf<Playlist?>(null) + playlistList,
            label = { it?.name ?: noPlaylistText },
            empty = "",
            onPick = { selected ->
                if (selected == null) {
                    // Only sets noPlaylist; the earlier selectedPlaylist is kept, so it returns if
                    // another playlist is picked later.
                    noPlaylist = true
                } else {
                    // A real pick clears any earlier "don't add" before recording the id.
                    noPlaylist = false
                    selectedPlaylist = selected.id
                }
            },
            onDismiss = { showPicker = false },
        )
    }
}

/**
 * Asks where a freshly created game should go. Picking calls openPlaylist, and dismissing without
 * a pick calls onClose.
 */
@Composable
private fun PutOnScreen(
    session: GameSession,
    openPlaylist: (com.renvevia.shared.Playlist) -> Unit,
    onClose: () -> Unit,
) {
    val s = LocalSession.current
    // Keyed by game id, so each new game reloads the list; a game without an event queries with
    // "all".
    val playlists = rememberLoader(session.id) {
        s.api.playlists(s.token, session.eventId ?: "all")
    }
    // Builds the set of archived event ids from a separate events load; it stays empty until that
    // load finishes.
    val archived = rememberLoader {
        s.api.events(s.token)
    }.data.orEmpty().filter { it.archived }.map { it.id }.toSet()
    // Playlists of archived events are left out of the picker.
    val all = playlists.data.orEmpty().filter { it.eventId !in archived }
    // Set once a playlist is picked, so the dialog goes away without calling onClose.
    var toEditor by remember { mutableStateOf(false) }
    // Returning here removes the picker from composition right after a pick, while the parent's
    // coroutine adds the game and clears gameSession.
    if (toEditor) return
    // onDismiss checks toEditor so that a dismissal arriving after a pick does not also reset the
    // draft through onClose.
    PickerDialog(
        title = stringResource(R.string.game_put_on_screen),
        items = all,
        label = { it.name },
        empty = stringResource(R.string.playlists_empty),
        onPick = {
            toEditor = true
            openPlaylist(it)
        },
        onDismiss = { if (!toEditor) onClose() },
    )
}

/**
 * Section heading in the primary color, with extra top padding to separate the builder's sections.
 */
@Composable
private fun Label(text: String) {
    androidx.compose.material3.Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
    )
}

// ------------------------------------------------------------------ //
// The builder screen.
// ------------------------------------------------------------------ //


// --- game-style picker ---------------------------------------------------

@Composable
private fun KindCard(
    scope: RowScope,
    kind: GameKind,
    nameRes: Int,
    descRes: Int,
    selected: GameKind,
    onSelect: (GameKind) -> Unit,
) {
    // Selection is derived by comparing with the draft's kind, so exactly the card matching
    // draft.kind is highlighted.
    val isSelected = kind == selected
    val colors = CardDefaults.cardColors(
        containerColor = if (isSelected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        },
    )
    val border = if (isSelected) {
        BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
    } else {
        null
    }
    // weight is a RowScope extension, so it is applied with(scope) on the passed-in receiver.
    Card(
        onClick = { onSelect(kind) },
        modifier = with(scope) { Modifier.weight(1f) },
        colors = colors,
        border = border,
    ) {
        Column(Modifier.padding(10.dp)) {
            Text(kind.emoji, fontSize = 26.sp)
            Text(stringResource(nameRes), fontWeight = FontWeight.SemiBold)
            // minLines and maxLines of 3 keep every card in a row the same height.
            Text(
                stringResource(descRes),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
                minLines = 3,
            )
        }
    }
}

/**
 * Shared by option rows and preview bars, so a given index shows the same letter and color in
 * both.
 */
@Composable
private fun LetterBadge(index: Int, sizeDp: Int) {
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .clip(CircleShape)
            .background(answerColors[index % answerColors.size]),
        contentAlignment = Alignment.Center,
    ) {
        // The font scales with the badge size: 32dp gives 14.4sp and 18dp gives 8.1sp.
        Text(
            PollDraft.letter(index),
            color = KitDaylight.onGold,
            fontSize = (sizeDp * 0.45).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}


/**
 * A mock TV in the given aspect ratio whose sample bars animate. Trivia hides the live answer;
 * camera games (Pose, Mirror) are drawn by CameraGamePreview instead.
 */
@Composable
private fun TvPreview(
    draft: PollDraft,
    aspecctRatio: Float = 16f / 9f,
    poseWatched: List<PoseInfo> = emptyList(),
) {
    // One infinite transition drives both the bar wobble and the camera preview's frame switching.
    val transition = rememberInfiniteTransition(label = "votes")
    // wobble eases from 0 to 1 over 2200 ms, then reverses, repeating forever.
    val wobble by
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "wobble",
        )

    // Camera kinds skip the bar layout entirely; wobble > 0.5 switches between the two frames as
    // the animation crosses its midpoint each way.
    if (draft.kind == GameKind.Pose || draft.kind == GameKind.Mirror) {
        CameraGamePreview(draft, aspecctRatio, poseWatched, wobble > 0.5f)
        return
    }

    // filledOptions, not options, feed the bars, so an empty option row shows no bar.
    val live = draft.filledOptions
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .aspectRatio(aspecctRatio)
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.linearGradient(listOf(KitScreen.ground, KitScreen.brandDeep))),
    ) {
        Row(modifier = Modifier.fillMaxSize().padding(12.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    text = draft.question.ifBlank { stringResource(R.string.game_preview_placeholder) },
                    color = if (draft.question.isBlank()) KitScreen.muted else KitScreen.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                when (draft.kind) {
                    // Requests ignores the draft's options and always lists the three canned
                    // tracks.
                    GameKind.Requests-> sampleRequests.forEachIndexed { index, (track, votes) ->
                        Text(
                            text = "${index + 1}. $track" + if (votes > 1) "  ×$votes" else "",
                            color = KitScreen.ink,
                            fontSize = 12.sp,
                        )
                    }

                    else-> {
                        // At most six bars. At wobble 1, index 0 gets 0.42 + 0.06 = 0.48 and index
                        // 1 gets 0.27 − 0.04 = 0.23; index 5 gets 0.02 − 0.04 = −0.02, which is
                        // clamped up to 0.02.
                        live.take(6).forEachIndexed { index, option ->
                            val wobbleShare = sampleShares.getOrElse(index) { 0.02f } + (if (index % 2 == 0) 0.06f else -0.04f) * wobble
                            val share = wobbleShare.coerceIn(0.02f, 0.95f)
                            // Compares the trimmed text at draft.correct with this filled option.
                            // A correct value of −1 finds no option, so nothing is marked, and two
                            // options with identical text would both be marked.
                            val correct = draft.kind == GameKind.Trivia &&
                                draft.options.getOrNull(
                                    draft.correct
                                )?.trim() == option
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                LetterBadge(index, 18)
                                Text(
                                    text = option + if (correct) "  ✓" else "",
                                    color = KitScreen.ink,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.width(78.dp).padding(start = 5.dp),
                                )
                                // The track is a grey 9dp bar, and the inner box fills the share
                                // fraction of its width.
                                Box(
                                    modifier =
                                        Modifier.weight(1f).height(9.dp).clip(RoundedCornerShape(5.dp))
                                            .background(KitScreen.line),
                                ) {
                                    Box(
                                        modifier =
                                            Modifier.fillMaxHeight().fillMaxWidth(share)
                                                .background(answerColors[index % answerColors.size]),
                                    )
                                }
                                // The percentage truncates rather than rounds, so a share of 0.235
                                // shows 23%.
                                Text(" ${(share * 100).toInt()}%", color = KitScreen.muted, fontSize = 10.sp)
                            }
                        }
                        // The footer appears only with at least one filled option. Trivia hides
                        // the vote count, other kinds show a fixed 48, and hands-up adds its own
                        // note.
                        if (live.isNotEmpty()) {
                            val votes =
                                if (draft.kind ==
                                    GameKind.Trivia
                                ) {
                                    stringResource(R.string.game_preview_answer_hidden)
                                } else {
                                    stringResource(R.string.game_preview_votes, 48)
                                }
                            Text(
                                text = votes + if (draft.handsUp) " · " + stringResource(R.string.game_preview_hands) else "",
                                color = KitScreen.muted,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
            Column(
                modifier = Modifier.padding(start = 10.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The pattern is seeded by the question text, so it stays stable between frames
                // and changes as the user types.
                FakeQr(draft.question, Modifier.size(64.dp))
                // Requests uses its own scan caption; every other kind shares the general one.
                Text(
                    text =
                        stringResource(
                            if (draft.kind ==
                                GameKind.Requests
                            ) {
                                R.string.game_preview_scan_requests
                            } else {
                                R.string.game_preview_scan
                            },
                        ),
                    color = KitScreen.ink,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/** Preview panel for a camera game: the pose round or the mirror challenge, on a gradient card. */
@Composable
private fun CameraGamePreview(form: PollDraft, aspectRatio: Float, poses: List<PoseInfo>, isVertical: Boolean) {
    // isVertical selects the second pose (when there are at least two) and a "3" countdown;
    // otherwise it shows the first pose and the "nailed" line.
    Box(
        modifier = Modifier.fillMaxWidth().aspectRatio(aspectRatio).clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(listOf(KitScreen.brandDeep, KitScreen.ground))).padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Every kind except Mirror takes this branch; in practice only Pose reaches here, since
        // TvPreview sends just Pose and Mirror.
        if (form.kind != GameKind.Mirror) {
            // Pose game, shown for every kind other than Mirror.
            val currentPose = poses.firstOrNull { it.id == form.poses.getOrNull(if (isVertical && form.poses.size > 1) 1 else 0) }
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "${form.question.ifBlank { stringResource(R.string.game_kind_pose) }} · ${stringResource(R.string.game_preview_round, form.poses.size)}",
                    color = KitScreen.muted, fontSize = 11.sp, maxLines = 1,
                )
                // Falls back to the camera emoji when the pose id is not in the loaded catalog or
                // no pose is picked yet.
                Text(currentPose?.label ?: "📸", color = KitScreen.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(currentPose?.hint ?: "", color = KitScreen.muted, fontSize = 11.sp, maxLines = 2)
                // Alternates between a large "3" and the success line in step with the wobble
                // animation.
                Text(
                    if (isVertical) "3" else stringResource(R.string.game_preview_nailed),
                    color = KitScreen.goldFill,
                    fontSize = if (isVertical) 34.sp else 20.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        } else {
            // The Mirror preview ignores poses and shows fixed emoji, the caption (or a
            // placeholder) and the mirror note.
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🙋  🙌  🫶", fontSize = 40.sp, modifier = Modifier.padding(top = 8.dp))
                Text(
                    form.question.ifBlank { stringResource(R.string.game_preview_placeholder) },
                    color = KitScreen.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2,
                )
                Text(stringResource(R.string.game_preview_mirror), color = KitScreen.brand, fontSize = 11.sp)
            }
        }
    }
}

// This file holds one section of the poll builder screen: a fake QR code drawn
// on a canvas, its finder squares, and a few small state setters and readers.

@Composable
private fun FakeQr(seed: String, modifier: Modifier) {
    // Random(seed.hashCode()) is deterministic, so the same question always yields the same 441
    // booleans, recomputed only when the seed changes.
    val bits = remember(seed) {
        val random = Random(seed.hashCode())
        List(21 * 21) { random.nextBoolean() }
    }
    Canvas(
        modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White)
            .padding(4.dp)
    ) {
        // The canvas is already inset by the 4dp padding; a 64dp modifier leaves 56dp inside, so
        // each of the 21 cells is about 2.67dp.
        val cell = size.width / 21f
        fun cellAt(row: Int, col: Int) { drawRect(Color.Black, Offset(col * cell, row * cell), Size(cell, cell)) }
        // Draws a 7×7 black square, a 5×5 white square and a 3×3 black square nested one cell
        // apart, at the given cell offset.
        fun drawFinder(rOff: Int, cOff: Int) {
            drawRect(Color.Black, Offset(cOff * cell, rOff * cell), Size(7f * cell, 7f * cell))
            drawRect(Color.White, Offset((cOff + 1) * cell, (rOff + 1) * cell), Size(5f * cell, 5f * cell))
            drawRect(Color.Black, Offset((cOff + 2) * cell, (rOff + 2) * cell), Size(3f * cell, 3f * cell))
        }
        for (r in 0 until 21) for (c in 0 until 21) {
            // This skips an 8×8 block in three corners: top-left rows and columns 0–7, top-right
            // columns 13–20, and bottom-left rows 13–20. The extra row or column beside each 7×7
            // finder stays white; for example, r = 3, c = 14 is skipped.
            val inFinder = (r < 8 && c < 8) || (r < 8 && c > 21 - 9) || (r > 21 - 9 && c < 8)
            if (inFinder) continue
            if (bits[r * 21 + c]) cellAt(r, c)
        }
        // Finders are drawn last, over the already-blank corners, at cell offsets 0 and 14.
        drawFinder(0, 0); drawFinder(0, 21 - 7); drawFinder(21 - 7, 0)
    }
}

/**
 * Plain setters over MutableState, used by the submit helpers and actions to change builder state
 * outside composition.
 */
private fun setPollDraft(state: MutableState<PollDraft?>, value: PollDraft?) { state.value = value }
private fun setPollText(state: MutableState<String>, value: String) { state.value = value }
private fun setTemplate(state: MutableState<GameTemplate?>, value: GameTemplate?) { state.value = value }
private fun setSession(state: MutableState<GameSession?>, value: GameSession?) { state.value = value }
private fun setQuickStartText(state: MutableState<String>, value: String) { state.value = value }
private fun readFloat(state: State<Float>): Float = state.value

/**
 * The only writer that the option, removal and submit helpers use for the non-null draft state.
 */
private fun setDraft(state: MutableState<PollDraft>, value: PollDraft) { state.value = value }

/** Creates the game from [draft] as one of no event; it waits in [sessionState] to be put on screen. */
private fun createGameAction(
    session: Session,
    draft: PollDraft,
    kindState: MutableState<GameKind>,
    sessionState: MutableState<GameSession?>,
): suspend () -> Unit = {
    sessionState.value = createGame(session, draft, null)
    kindState.value = draft.kind
}

/** Creates the template's game in [target]'s event and adds it there; with no target it waits in [playlistState]. */
private fun playlistGameAction(
    session: Session,
    template: GameTemplate,
    target: Playlist?,
    playlistState: MutableState<GameSession?>,
): suspend () -> Unit = {
    val game = createGame(session, PollDraft.from(template), target?.eventId)
    if (target != null) addToPlaylist(session, target.id, game.id) else playlistState.value = game
}

/** Adds a made game to [target]. */
private fun sessionPlaylistAction(session: Session, target: Playlist, game: GameSession): suspend () -> Unit = {
    addToPlaylist(session, target.id, game.id)
}

/**
 * index is the pose's position in the picked list, or −1 when unpicked; for example, index 1 with
 * label "Star" shows "2. Star".
 */
@Composable
private fun PosePickerLabel(index: Int, pose: PoseInfo) {
    // A picked pose shows its place in the order of play.
    Text(if (index >= 0) "${index + 1}. ${pose.label}" else pose.label)
}

/**
 * Uses the same "show on" string as the dialog's target line, formatted with the given name.
 */
@Composable
private fun QuickStartButtonLabel(name: String) {
    Text(stringResource(R.string.game_show_on, name))
}

/**
 * Shown only when there is no playlist to add to.
 */
@Composable
private fun QuickStartCloseLabel() {
    Text(stringResource(R.string.close))
}

/**
 * Label for the button that copies the template into the draft instead of creating it.
 */
@Composable
private fun EditBeforeStartLabel() {
    Text(stringResource(R.string.game_edit_first))
}

/**
 * Opens the playlist picker from the dialog's target row.
 */
@Composable
private fun PollBuilderPickLabel() {
    Text(stringResource(R.string.change))
}
