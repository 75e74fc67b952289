package com.renvevia.mobile

import com.renvevia.shared.CastInvite
import com.renvevia.shared.LocalClient

/** Runs the block against the client for the invite and returns its message. */
suspend fun runOnClient(invite: CastInvite, block: (LocalClient) -> String): String =
    block(invite.client())
