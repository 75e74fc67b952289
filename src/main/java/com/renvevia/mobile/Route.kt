package com.renvevia.mobile

/**
 * Where the navigation stack may stop.
 */
sealed interface Route {
    /**
     * Data objects have one instance and a readable toString, so checks against the stack need no
     * fields.
     */
    data object Games : Route
    data object Nearby : Route
    data object Help : Route

    /** An existing event, opened on [startOn]; Screens is the default. */
    data class EventDetail(
        val id: String,
        val startOn: EventPart = EventPart.Screens,
    ) : Route

    data object NewEvent : Route

    /** The game picker, naming the event it fills; null when there is none. */
    data class NewGame(val eventId: String? = null) : Route
    data object Invite : Route
    data object SecurityLog : Route

    data object Pair : Route

    /**
     * Compared by id, so two Device routes for one id are equal.
     */
    data class Device(val id: String) : Route

    /** Editing an existing playlist. */
    data class PlaylistEditor(val id: String) : Route

    /** One help request. */
    data class HelpRequest(val id: String) : Route
}
