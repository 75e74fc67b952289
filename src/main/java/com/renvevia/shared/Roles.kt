package com.renvevia.shared

/** User roles and the permissions they grant. */
object Roles {
    /**
     * Checks use exact, case-sensitive matches; any other value, viewer included, gets neither
     * permission.
     */
    const val ADMIN = "admin"
    const val CONTENT_CREATOR = "content_creator"
    const val VIEWER = "viewer"

    /** Only admin and content_creator can edit content. */
    fun canEditContent(role: String): Boolean = role == ADMIN || role == CONTENT_CREATOR

    /** Only admin can manage. */
    fun canManage(role: String): Boolean = role == ADMIN
}
