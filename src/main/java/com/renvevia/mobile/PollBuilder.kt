package com.renvevia.mobile

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvevia.shared.GameSession
import kotlinx.coroutines.launch

private val answerColors: List<Color> = KitAnswers.colors
private val sampleShares: List<Float> = listOf(0.42f, 0.27f, 0.17f, 0.09f, 0.03f, 0.02f)
private val sampleRequests: List<Pair<String, Int>> = listOf(
    "Kesariya" to 3,
    "Tum Hi Ho" to 2,
    "Kala Chashma" to 1,
)

@Composable
fun PollBuilder(preEvent: String?, onBack: () -> Unit) {
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    val app = LocalScope.current
    val events = rememberLoader { session.api.events(session.token) }
    var draft by remember { mutableStateOf(PollDraft()) }
    // Only the event choice survives activity recreation. The draft, the open template and the
    // created session are held with plain remember and are rebuilt empty.
    var eventId by rememberSaveable { mutableStateOf(preEvent ?: app.eventId) }
    var templateShown by remember { mutableStateOf<GameTemplate?>(null) }
    var gameSession by remember { mutableStateOf<GameSession?>(null) }
    // This is null while events are still loading, or when no event has this id. In that case
    // templates get a null kind and the dialog gets a null playlistId.
    val event = events.data?.firstOrNull { it.id == eventId }
    // This is resolved up front because the coroutines that show the toast cannot call
    // stringResource.
    val createdLine = stringResource(R.string.game_created)

    val poses = rememberLoader { session.api.poses(session.token) }
    val devicesLoader = rememberLoader { session.api.listDevices(session.token) }
    // Devices whose capabilities are null count as having no camera. While devices are still
    // loading the count is 0, so the error-coloured "no camera" note shows.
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
        // Archived events are hidden from the picker. The lookup above searches the full list, so
        // an archived eventId still resolves.
        ScopeBar(
            venues = events.data.orEmpty().filter { !it.archived },
            eventId = eventId,
            onEventId = { eventId = it },
        )

        // --- Quick-start templates ------------------------------------------
        Label(stringResource(R.string.game_quick_start))
        Text(
            stringResource(R.string.game_quick_start_sub, 10),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // Compose requires lazy keys to be unique, so template ids must not repeat within one
            // list.
            items(
                PollDraft.templates(event?.kind),
                key = { it.id },
            ) { template ->
                TemplateCard(template, draft.kind) { templateShown = template }
            }
        }

        // --- Or build from a game kind --------------------------------------
        Label(stringResource(R.string.game_or_build))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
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
            KindCard(this, GameKind.Pose, R.string.game_kind_pose, R.string.game_kind_pose_desc, draft.kind) { draft = draft.withKind(it) }
            KindCard(this, GameKind.Mirror, R.string.game_kind_mirror, R.string.game_kind_mirror_desc, draft.kind) { draft = draft.withKind(it) }
        }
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
                            GameKind.Requests -> R.string.game_prompt
                            GameKind.Pose -> R.string.game_pose_title
                            GameKind.Mirror -> R.string.game_mirror_caption
                            else -> R.string.game_question
                        },
                    ),
                )
            },
            supportingText = { Text("${draft.question.length}/140") },
            isError = draft.question.length > 140,
        )

        // --- Pose game: the shapes on offer ---------------------------------
        if (draft.kind == GameKind.Pose) {
            Label(
                stringResource(
                    R.string.game_poses,
                    draft.poses.size,
                    8,
                ),
            )
            // The list is empty until poses load, so the picker starts with nothing to choose.
            val picked = poses.data.orEmpty()
            PosePicker(
                poses = picked,
                selected = draft.poses,
                onToggle = { draft = draft.togglePose(it) },
            )
        }

        // --- Options ------------------------------------------------------
        if (draft.kind.hasAnswers) {
            Label(stringResource(R.string.game_options))
            if (draft.kind == GameKind.Trivia) {
                Text(stringResource(R.string.game_mark_correct), style = MaterialTheme.typography.bodySmall)
            }
            Column(Modifier.animateContentSize()) {
                // Each field rewrites only its own index. Two options with the same text stay as
                // separate entries, and the DuplicateOptions check then reports them.
                draft.options.forEachIndexed { index, text ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(vertical = 3.dp),
                    ) {
                        LetterBadge(index, 32)
                        OutlinedTextField(
                            value = text,
                            onValueChange = { value ->
                                draft = draft.copy(options = draft.options.mapIndexed { i, old -> if (i == index) value else old })
                            },
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 8.dp),
                            singleLine = true,
                            placeholder = { Text(stringResource(R.string.game_option_hint, PollDraft.letter(index))) },
                        )
                        if (draft.kind == GameKind.Trivia) {
                            val isCorrect = draft.correct == index
                            // Tapping the answer that is already marked does nothing. A Trivia
                            // draft keeps exactly one marked index and cannot be unmarked from
                            // here.
                            IconButton(onClick = { if (!isCorrect) draft = draft.copy(correct = index) }) {
                                Icon(
                                    if (isCorrect) UIcons.checkCircle else UIcons.check,
                                    contentDescription = stringResource(R.string.kit_right_answer),
                                    tint = if (isCorrect) Ulloo.good else Ulloo.muted,
                                )
                            }
                        }
                        // Options are removed by position, not by text, so an identical sibling is
                        // kept.
                        if (draft.canRemoveOption) {
                            KitIconButton(
                                UIcons.close,
                                stringResource(R.string.kit_remove_option),
                                KitTone.Neutral,
                                { draft = draft.copy(options = draft.options.filterIndexed { i, _ -> i != index }) },
                            )
                        }
                    }
                }
                if (draft.canAddOption) {
                    TextButton(onClick = { draft = draft.addOption() }) {
                        // The label shows the current count against the cap, for example 3 of 6,
                        // or 3 of 4 with hands-up on.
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
                    Switch(
                        checked = draft.handsUp,
                        onCheckedChange = { draft = draft.copy(handsUp = it) },
                    )
                }
            }
        }

        // --- Live preview --------------------------------------------------
        Label(stringResource(R.string.game_preview))
        TvPreview(draft, poses = poses.data.orEmpty())

        // --- Checks, then go -----------------------------------------------
        draft.problem?.let { problem ->
            Text(
                stringResource(
                    when (problem) {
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
        Button(
            onClick = {
                scope.launch {
                    // The draft and eventId are read when the coroutine runs. A non-null result
                    // opens PutOnScreen below, and it stays open until one of its callbacks clears
                    // it.
                    gameSession = session.api.createGame(session.token, eventId, draft)
                    session.toast(createdLine)
                }
            },
            enabled = draft.problem == null && session.canEdit,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 24.dp),
        ) { Text("${draft.kind.emoji}  ${stringResource(R.string.game_create)}") }
    }

    // stringResource can only be called during composition, so the template is resolved here with
    // a literal "%s" left in it. The coroutine below then fills in the playlist name with
    // String.format.
    val createdOn = stringResource(R.string.game_created_on, "%s")
    templateShown?.let { pick ->
        val venue = eventId
        val screen = event?.playlistId
        QuickStartDialog(
            template = pick,
            eventId = venue,
            playlistId = screen,
            onDismiss = { templateShown = null },
            onDone = {
                draft = PollDraft.from(pick)
                templateShown = null
            },
            onPlaylist = { playlist ->
                scope.launch {
                    // This builds a fresh draft from the template and leaves the on-screen draft
                    // untouched. If createGame or addToPlaylist throws, the lines after it never
                    // run, so the dialog stays open and no toast appears.
                    val created = session.api.createGame(session.token, eventId, PollDraft.from(pick))
                    session.api.addToPlaylist(session.token, playlist.id, created.id)
                    templateShown = null
                    session.toast(createdLine)
                    session.toast(createdOn.format(playlist.name))
                }
            },
        )
    }

    // The "%s" is kept in the resolved text for the same reason, so addedTo.format(name) can run
    // inside the coroutine.
    val addedTo = stringResource(R.string.game_added_to, "%s")
    // The delegated state is copied to a local so it smart-casts to non-null, and so the callbacks
    // below keep this exact session even after gameSession is cleared.
    val fresh = gameSession
    if (fresh != null) {
        PutOnScreen(
            fresh,
            onPlaylist = { playlist ->
                scope.launch {
                    session.api.addToPlaylist(session.token, playlist.id, fresh.id)
                    gameSession = null
                    // After the game is placed, the form starts over empty but keeps the chosen
                    // kind.
                    draft = PollDraft(kind = draft.kind)
                    session.toast(addedTo.format(playlist.name))
                }
            },
            onDone = {
                gameSession = null
                draft = PollDraft(kind = draft.kind)
            },
        )
    }
}
