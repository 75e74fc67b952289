package com.renvevia.mobile

import com.renvevia.shared.CastInvite
import org.json.JSONObject

/** Fetches the TV's status through the client for the invite. */
suspend fun fetchStatus(invite: CastInvite): JSONObject = invite.client().status()
