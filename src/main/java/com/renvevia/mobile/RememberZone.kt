package com.renvevia.mobile

import androidx.compose.runtime.Composable
import com.renvevia.shared.Me
import java.time.ZoneId

/**
 * Each call asks the API for the current user with the session's token.
 */
internal class RememberZoneMe(private val session: Session) : suspend () -> Me {
  override suspend fun invoke(): Me = session.api.me(session.token)
}

/** The venue's time zone, from the account; the phone's until it has loaded or when unknown. */
@Composable
fun rememberZone(): ZoneId {
    val me = rememberLoader(load = RememberZoneMe(LocalSession.current))
    return me.data?.account?.timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
}
