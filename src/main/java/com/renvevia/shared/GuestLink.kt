/*
 * Immutable value with four string fields, compared by value as a data class.
 */
package com.renvevia.shared

data class GuestLink(
    val token: String,
    val url: String,
    val label: String,
    val expiresAt: String
)
