package com.renvevia.shared

/** One server-attached advisory or requirement. */
data class CompatNotice(
    val id: String,
    val severity: String,
    val title: String,
    val message: String,
    val features: List<String> = emptyList(),
)
