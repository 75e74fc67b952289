/*
 * Pairs a member with an invite URL and an emailed flag.
 */
package com.renvevia.shared

data class TeamInvite(
    val member: TeamMember,
    val inviteUrl: String,
    val emailed: Boolean,
)
