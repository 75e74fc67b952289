/*
 * Builds games in the app's game builder and checks what the backend saved. One test puts a poll
 * on a playlist; another checks that a trivia game's right answer stays on its text when an
 * earlier option is removed. Option fields are found by their hint, formatted with the option's
 * letter, and each game ends by choosing the playlist "Evenings".
 */
package com.renvevia.mobile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performSemanticsAction
import com.renvevia.shared.PlaylistItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Games built in the game builder and put on a playlist (J17). */
@RunWith(RobolectricTestRunner::class)
class GamesTest : AppHarness() {
    @Test
    fun aPollIsCreatedAndPutOnAPlaylist() {
        val token = venue()
        val playlist = runBlocking { api.createPlaylist(token, "Evenings", emptyList()) }
        launch(token)
        tap(text(R.string.home_new_game))
        type(text(R.string.game_question), "Best cocktail?")
        type(text(R.string.game_option_hint, "A"), "Mojito")
        type(text(R.string.game_option_hint, "B"), "Negroni")
        // Matched as a substring, since the create button's text may carry more than the resource
        // string.
        tap(text(R.string.game_create), substring = true)
        tap("Evenings")
        eventually("on the playlist") {
            val game = runBlocking { api.games(token, "all") }.singleOrNull { it.results.question == "Best cocktail?" }
            // The playlist must hold only this game, referenced by gameId rather than a media id.
            game != null && runBlocking { api.playlist(token, playlist.id) }.items == listOf(PlaylistItem(gameId = game.id))
        }
    }

    @Test
    fun removingATriviaOptionKeepsTheRightAnswerOnItsOwnText() {
        val token = venue()
        runBlocking { api.createPlaylist(token, "Evenings", emptyList()) }
        launch(token)
        tap(text(R.string.home_new_game))
        tap(text(R.string.game_kind_trivia))
        type(text(R.string.game_question), "Capital of Peru?")
        type(text(R.string.game_option_hint, "A"), "Quito")
        type(text(R.string.game_option_hint, "B"), "Lima")
        tap(text(R.string.game_add_option, 2, 6))
        type(text(R.string.game_option_hint, "C"), "Bogotá")
        // Lima is right; then Quito, before it, goes.
        compose.onAllNodes(hasContentDescription(text(R.string.kit_right_answer)))[1].performSemanticsAction(SemanticsActions.OnClick)
        // Index 0 is Quito's remove button, which leaves Lima as option A.
        compose.onAllNodes(hasContentDescription(text(R.string.kit_remove_option)))[0].performSemanticsAction(SemanticsActions.OnClick)
        tap(text(R.string.game_create), substring = true)
        tap("Evenings")
        eventually("created") { runBlocking { api.games(token, "all") }.isNotEmpty() }
        val game = runBlocking { api.games(token, "all") }.single().results
        // Lima was marked at index 1; after Quito goes it sits at index 0. A correct index of 0
        // shows the mark followed Lima's text, not its former position.
        assertEquals(listOf("Lima", "Bogotá"), game.options)
        assertEquals(0, game.correct)
    }
}
