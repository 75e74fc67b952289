/*
 * Id, email and role are required; the other fields default to false or null.
 */
package com.renvevia.shared

data class TeamMember(
    val id: String,
    val email: String,
    val role: String,
    val invitePending: Boolean = false,
    val inviteExpiresAt: String? = null,
    val mustChangePassword: Boolean = false,
)
