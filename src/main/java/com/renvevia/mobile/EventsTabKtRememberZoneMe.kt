package com.renvevia.mobile

import com.renvevia.shared.Me

/**
 * Each call asks the API for the current user with the session's token.
 */
internal class RememberZoneMe(private val session: Session) : suspend () -> Me {
  override suspend fun invoke(): Me = session.api.me(session.token)
}
