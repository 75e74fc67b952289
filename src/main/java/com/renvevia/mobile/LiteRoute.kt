package com.renvevia.mobile

// Lite-only screens.
sealed interface LiteRoute {
    data object AddTv : LiteRoute
    data class Tv(val id: String) : LiteRoute
    /**
     * A notice opens with an empty draft unless one is passed.
     */
    data class Notice(val draft: String = "") : LiteRoute
    data object Help : LiteRoute
    /** Expanded view of one help request by its [id]. */
    data class HelpRequest(val id: String) : LiteRoute
}
