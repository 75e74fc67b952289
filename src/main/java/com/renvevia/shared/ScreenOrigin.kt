package com.renvevia.shared

/**
 * Where one of the screens came from. Besides the raw fields, it offers a short readable
 * type ([what]) and a masked install id ([shortId]) for display.
 *
 * Every field is optional: a device may not send any of them.
 */
data class ScreenOrigin(
    val installId: String? = null,   // raw device install id
    val browser: String? = null,     // browser name; the generic "Browser" is left out of [what]
    val os: String? = null,
    val model: String? = null,
    val screen: String? = null,
    val language: String? = null,
    val timeZone: String? = null,
    val network: String? = null,
    val place: ApproxLocation? = null,
    val openedAt: String? = null,
) {
    /** The short human type, e.g. "<browser> on <model>" — null if neither is known. */
    val what: String?
        get() = listOfNotNull(
            browser?.takeIf { it != "Browser" },
            model,
        ).joinToString(" on ").ifEmpty { null }

    /** A masked install id for display (the last six characters) — never the full value. */
    val shortId: String?
        get() = installId?.takeIf { it.length >= 6 }?.let { "…" + it.takeLast(6) }
}
