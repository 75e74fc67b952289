package com.renvevia.mobile

import com.renvevia.shared.PlaylistItem
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A poll built in the game builder and put on a playlist (J17). */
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
        tap(text(R.string.game_create), substring = true)
        tap("Evenings")
        eventually("on the playlist") {
            val game = runBlocking { api.games(token, "all") }.singleOrNull { it.results.question == "Best cocktail?" }
            game != null && runBlocking { api.playlist(token, playlist.id) }.items == listOf(PlaylistItem(gameId = game.id))
        }
    }
}
