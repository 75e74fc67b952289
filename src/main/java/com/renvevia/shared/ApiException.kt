package com.renvevia.shared

import java.io.IOException

// A failing call's HTTP status, so callers can branch on it (`isUnauthorized`, `needsUpdate`)
// instead of string-matching a message. A failure may also carry the client policy from the body.
class ApiException(
    val statusCode: Int,
    message: String,
    cause: Throwable? = null,
    val policy: ClientPolicy? = null,
    // The structured error key from the server's body; null when the error carries none.
    val code: String? = null,
) : IOException(message, cause) {
    /**
     * Only 401 counts here; a 403 leaves this false.
     */
    val isUnauthorized: Boolean get() = statusCode == 401
    /**
     * 426 is HTTP's Upgrade Required.
     */
    val needsUpdate: Boolean get() = statusCode == 426
}
