/*
 * Holds a token with its user id, account id and role, all required strings.
 */
package com.renvevia.shared

data class AuthResponse(
    val token: String,
    val userId: String,
    val accountId: String,
    val role: String,
)
