package com.renvevia.mobile

/** Fetches the client policy from the server. */
suspend fun fetchClientPolicy(s: Session) = s.api.clientPolicy()
