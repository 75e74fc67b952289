package com.renvevia.shared

/** An AI job. */
data class AiJob(
    val id: String,
    val prompt: String,
    val template: String,
    val status: String,
    val error: String?,
    val mediaId: String?
)
