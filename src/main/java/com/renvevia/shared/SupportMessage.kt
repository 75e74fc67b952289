package com.renvevia.shared

/** One message on a [SupportTicket] ([fromStaff] = the support staff's reply). */
data class SupportMessage(val id: String, val fromStaff: Boolean, val author: String, val body: String, val at: String)
