/*
 * Groups devices under an id and name by listing their ids.
 */
package com.renvevia.shared

data class ScreenGroup(
    val id: String,
    val name: String,
    val deviceIds: List<String>
)
