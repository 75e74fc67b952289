package com.renvevia.mobile

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renvevia.shared.ApiException
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.Me
import com.renvevia.shared.TvLoop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Everything the screens render from: the account, the TV list, each
 * TV's loop and the venue team. The map-based reads exist because a loop is itself
 * [TvLoop], not a field on [DeviceResponse].
 */
class LiteState(val scope: CoroutineScope) {
    var me by mutableStateOf<Me?>(null)
    var tvs by mutableStateOf<List<DeviceResponse>?>(null)
    var loops by mutableStateOf<Map<String, TvLoop>>(emptyMap())
    /** userId -> part of the email before '@', for naming a TV's playlist by its editor. */
    var names by mutableStateOf<Map<String, String>>(emptyMap())
    var error by mutableStateOf<String?>(null)

    /** Generation counter for the Chat tab. */
    var chatGeneration by mutableIntStateOf(0)

    /** One read per TV, issued together. Failures on the account endpoint surface;
     *  failures on a single loop read leave that TV's loop unknown, not the whole screen. */
    suspend fun refresh(session: Session) {
        try {
            // The account is read only once, and later refreshes reuse it. venue_name is stored
            // before me is set.
            if (me == null) {
                val account = session.api.me(session.token)
                session.store?.putPreference("venue_name", account.account.name)
                me = account
            }
            // Retried on every refresh while empty, so a failed read or an empty team is tried
            // again.
            if (names.isEmpty()) {
                // Tolerated rather than required: a failed team read leaves the names empty.
                names = runCatching {
                    session.api.team(session.token).associate { it.id to it.email.substringBefore('@') }
                }.getOrDefault(emptyMap())
            }
            val devices = session.api.listDevices(session.token).sortedBy { it.name.lowercase() }
            // A TV whose loop read fails is left out of the map, so tvsWith never lists it.
            val loaded = coroutineScope {
                devices.map { d ->
                    async { runCatching { d.id to session.api.tvLoop(session.token, d.id) }.getOrNull() }
                }.awaitAll().filterNotNull().toMap()
            }
            // Set only after every loop read finishes, so the list and its loops are replaced
            // together.
            loops = loaded
            tvs = devices
            error = null
        } catch (failure: ApiException) {
            failure.policy?.let { session.onPolicy(it) }
            if (failure.isUnauthorized) session.onSignedOut() else error = failure.message
        }
    }

    /** Takes in what the server says a TV now is, e.g. after a rename. */
    fun updateTv(tv: DeviceResponse) {
        tvs = tvs?.map { if (it.id == tv.id) tv else it }
        loops[tv.id]?.let { loops = loops + (tv.id to it.copy(screen = tv)) }
    }

    /** Forgets a TV that was removed. */
    fun clearTv(id: String) {
        tvs = tvs?.filter { it.id != id }
        loops = loops - id
    }

    // TVs whose loop question was just put to the user, so the next push goes through.
    private val asked = mutableSetOf<String>()

    /**
     * Adds [mediaId] to TV [tvId]'s loop, keeping the TV's default playlist in the loop unless
     * [keep] is "none". Returns the TV's loop instead of sending when the TV plays a default the
     * user hasn't been asked about yet; the answer comes back as the next call for that TV.
     */
    suspend fun pushTo(context: Context, session: Session, mediaId: String, tvId: String, keep: String): TvLoop? {
        val current = loops[tvId]
        if (current?.needsChoice == true && asked.add(tvId)) return current
        asked.remove(tvId)
        val loop = session.api.addToLoop(session.token, tvId, mediaId,
            keep = if (keep == TvLoop.KEEP_NONE) TvLoop.KEEP_NONE else TvLoop.KEEP_COPY)
        loops = loops + (tvId to loop)
        scope.launch { sendNextSnackbar(session, context, loop.screen, loop) }
        return null
    }

    /** The TVs whose loop contains [mediaId]. */
    fun tvsWith(mediaId: String): List<DeviceResponse> =
        tvs.orEmpty().filter { tv -> loops[tv.id]?.items?.any { it.item.mediaId == mediaId } == true }
}
