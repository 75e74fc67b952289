/*
 * One preview entry with a kind, a title, and optional url, text, colours and thumbnail.
 */
package com.renvevia.shared

data class PreviewItem(
    val kind: String,
    val title: String = "",
    val url: String? = null,
    val text: String? = null,
    val bgColor: String? = null,
    val textColor: String? = null,
    /** Optional thumbnail. */
    val thumbUrl: String? = null,
)
