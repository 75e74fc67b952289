package com.renvevia.shared

/**
 * Status of a single feature, with the reason for it.
 *
 * Status is one of [OK], [WARN], [NO] or [UNKNOWN].
 */
data class Feature(
    val id: String,
    val name: String,
    val status: String,
    val reason: String
) {
    /**
     * Stored as plain lowercase strings; the status field itself accepts any string.
     */
    companion object {
        const val OK = "ok"
        const val WARN = "warn"
        const val NO = "no"
        const val UNKNOWN = "unknown"
    }
}
