package com.renvevia.shared

/** A support ticket with its subject, category, status and message thread. */
data class SupportTicket(
    val id: String,
    val subject: String,
    val category: String,
    val status: String,
    val updatedAt: String,
    val messages: List<SupportMessage> = emptyList(),
)
