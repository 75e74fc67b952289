/*
 * Shows the session's games with their live results and lets editors open, close or create them.
 * GamesScreen loads the games and the pose list through two independent loaders and renders one
 * GameCard per game. Each card uses a lookup into the pose list to label pose ids. GameCard picks
 * what to draw from the game's kind: pose rounds, typed requests, or per-option vote bars drawn
 * with ResultBar. Toggling a game's open state calls the API and then reloads the whole games
 * list, so every card redraws from fresh server data rather than local state.
 */
package com.renvevia.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevia.shared.GameSession

/**
 * Lists the programme's games/polls with their live results; lets editors
 * open or close them and share the join link.
 */
@Composable
fun GamesScreen(onBack: () -> Unit, onNew: () -> Unit) {
    val s = LocalSession.current
    val games = rememberLoader { s.api.games(s.token) }
    // Poses are fetched only to turn pose ids into labels; nothing waits for this load, so cards
    // can render before it finishes.
    val poses = rememberLoader { s.api.poses(s.token) }

    Column(Modifier.fillMaxSize()) {
        FormTopBar(stringResource(R.string.more_polls), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {

        // The empty hint offers the "new" action only to editors; viewers get a null action label.
        Loaded(games) { list ->
            if (list.isEmpty()) EmptyHint(
                stringResource(R.string.polls_empty),
                if (s.canEdit) stringResource(R.string.games_new_short) else null,
                onNew,
            )
            list.forEach { g ->
                val poseName = { id: String -> poses.data?.firstOrNull { it.id == id }?.label ?: id }
                // Any change made from a card reloads the full games list instead of patching this
                // one entry.
                GameCard(g, poseName) { games.reload() }
                Spacer(Modifier.height(12.dp))
            }
        }

        if (s.canEdit) Button(onClick = onNew, modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) { Text(stringResource(R.string.games_new_short)) }
        }
    }
}

@Composable
fun GameCard(g: GameSession, poseName: (String) -> String, onChanged: () -> Unit) {
    val s = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val r = g.results
    // Every branch below keys off this kind, not off which result fields happen to be filled.
    val kind = GameKind.of(r.kind)

    UCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(kindName(kind), Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, color = Ulloo.muted)
            if (r.open) Pill("● " + stringResource(R.string.polls_open), Ulloo.goodBg, Ulloo.good)
            else Pill(stringResource(R.string.polls_closed), MaterialTheme.colorScheme.surfaceVariant, Ulloo.muted)
        }
        Text(r.question, Modifier.padding(top = 6.dp, bottom = 10.dp), style = MaterialTheme.typography.titleLarge)

        // Example: a camera game with hands up and hands = 3 reads "camera · ✋ · 3 hands". The
        // count is dropped when it is zero.
        if (kind.needsCamera || r.handsUp) {
            val badges = listOfNotNull(
                if (kind.needsCamera) stringResource(R.string.polls_camera) else null,
                if (r.handsUp) "✋" else null,
                r.hands.takeIf { it > 0 }?.let { stringResource(R.string.polls_hands, it) },
            )
            Text(badges.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = Ulloo.muted)
        }

        if (kind == GameKind.Mirror) {
            Text(stringResource(R.string.polls_mirror), style = MaterialTheme.typography.bodySmall)
        }

        if (kind == GameKind.Pose) {
            // Before any round has run, the card lists the candidate poses by name instead of
            // showing empty bars.
            if (r.rounds.isEmpty()) {
                val names = r.options.joinToString(" · ") { poseName(it) }
                Text(stringResource(R.string.polls_rounds_none, names), style = MaterialTheme.typography.bodySmall)
            }
            // Only the six most recent rounds get bars; a round with no people draws an empty bar
            // rather than dividing by zero.
            r.rounds.takeLast(6).forEach { rd ->
                ResultBar(poseName(rd.pose), "${rd.matched}/${rd.people}", if (rd.people > 0) rd.matched / rd.people.toFloat() else 0f)
            }
            if (r.rounds.isNotEmpty()) {
                val seen = r.rounds.sumOf { it.people }
                // Overall match rate is pooled over all rounds, not averaged per round. Rounds 3/4
                // and 1/6 give 4*100/10 = 40, truncated by integer division.
                val whole = if (seen > 0) r.rounds.sumOf { it.matched } * 100 / seen else 0
                Text(
                    stringResource(R.string.polls_rounds, whole, r.rounds.size),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The first five requests, with a count when more than one answer shared it.
        r.requests.take(5).forEachIndexed { i, req ->
            val (text, count) = req
            // A single answer gets no suffix; only repeats show the count.
            val shared = if (count > 1) "  ×$count" else ""
            Text(
                "${i + 1}. $text$shared",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 2.dp),
            )
        }
        // Requests are listed for any kind that has them, but the "no requests" hint appears only
        // for the Requests kind.
        if (kind == GameKind.Requests && r.requests.isEmpty()) {
            Text(stringResource(R.string.requests_none), style = MaterialTheme.typography.bodySmall)
        }

        if (kind != GameKind.Pose && kind != GameKind.Requests) {
            r.options.forEachIndexed { i, opt ->
                val count = r.counts.getOrElse(i) { 0 }
                // Integer percent truncates, so 1 of 3 shows 33 and a row's percentages can sum to
                // less than 100.
                val pct = if (r.total > 0) count * 100 / r.total else 0
                // Marks the option whose index equals the stored correct answer; it never matches
                // when correct is unset.
                val isCorrect = r.correct == i
                ResultBar(
                    (opt) + (if (isCorrect) "  ✓" else ""),
                    "$pct% · $count",
                    if (r.total > 0) count / r.total.toFloat() else 0f,
                )
            }
        }
        if (kind.hasAnswers) {
            Text(stringResource(R.string.polls_votes_so_far, r.total), style = MaterialTheme.typography.bodySmall, color = Ulloo.muted, modifier = Modifier.padding(top = 4.dp))
        }

        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { share(context, g.joinUrl) }, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.polls_show))
            }
            if (s.canEdit) {
                // Sends the negation of the state this card was drawn with. onChanged runs only
                // after setGameOpen inside the same block, so the reload fetches the new state.
                OutlinedButton(
                    onClick = { s.run(scope) { s.api.setGameOpen(s.token, g.id, !r.open); onChanged() } },
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(if (r.open) R.string.polls_close else R.string.polls_reopen)) }
            }
        }
    }
}

@Composable
private fun ResultBar(label: String, value: String, fraction: Float) {
    Column(Modifier.padding(vertical = 5.dp)) {
        Row {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, maxLines = 1)
            Text(value, style = MaterialTheme.typography.bodySmall, color = Ulloo.muted)
        }
        Box(
            Modifier.fillMaxWidth().padding(top = 4.dp).height(8.dp).clip(RoundedCornerShape(4.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // The fill is clamped to 0..1 so it never spills past the grey track or gets a
            // negative width.
            Box(Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceIn(0f, 1f)).clip(RoundedCornerShape(4.dp)).background(Ulloo.brand))
        }
    }
}
