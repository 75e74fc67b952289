/*
 * Records one audited action as five required strings, none nullable or defaulted.
 */
package com.renvevia.shared

data class AuditEntry(
    val at: String,
    val actor: String,
    val action: String,
    val target: String,
    val ip: String,
)
