/*
 * Groups a list of PlayItem entries with a source, an optional name and a version string.
 */
package com.renvevia.shared

data class PlayPlan(
    val source: String,
    val name: String?,
    val items: List<PlayItem>,
    val version: String,
)
