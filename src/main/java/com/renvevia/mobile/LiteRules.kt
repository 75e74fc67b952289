package com.renvevia.mobile

import com.renvevia.shared.UiSettings

object LiteRules {
    // ── Numeric rules that must be the same in every language (the UI never owns them) ───────────────────────────────
    /** How long an undo stays offered, in milliseconds. */
    const val UNDO_MS = 8_000L
    /** Time in milliseconds after which waiting for readiness counts as slow. */
    const val SLOW_READY_MS = 120_000L
    /** Largest notice, counted in UTF-8 bytes of the trimmed text. */
    const val NOTICE_MAX_BYTES = 2000
    /** The multi-target choice that means "every TV we know about right now" — a stable id, not a translatable word. */
    const val ALL = "all"
    /** The page rotation choices, in seconds, taken from the shared UI settings. */
    val SECONDS: List<Int> = UiSettings().secondsSteps
    /** Suggested TV names. */
    val TV_NAMES = listOf("Counter", "Entrance", "Window", "Waiting area", "Kitchen")

    /** Size of the trimmed [text] in UTF-8 bytes. */
    fun noticeBytes(text: String): Int = text.trim().toByteArray(Charsets.UTF_8).size

    /** Sorts one scanned barcode or QR payload into exactly one setup lane. */
    fun classifyScan(raw: String): Scan {
        // Whitespace around the scanned text is dropped before any lane is chosen.
        val text = raw.trim()
        return when {
            // Prefixes match in any case, so "DEMO-CAST:" is a guest cast too (CastInvite writes "demo-cast:").
            text.startsWith("demo-cast:", ignoreCase = true) -> Scan.GuestCast
            text.startsWith("ulloo-pair:", ignoreCase = true) -> Scan.WifiSetup
            // A pairing code is the whole text: 4 to 12 letters, digits or hyphens.
            text.matches(Regex("^[A-Za-z0-9-]{4,12}$")) -> Scan.Pairing
            else -> Scan.Other
        }
    }
    enum class Scan { Pairing, GuestCast, WifiSetup, Other }

    /**
     * Returns [wanted] trimmed, or with the lowest number from 2 appended, so that it is unique among [taken]
     * under a case- and surrounding-space-insensitive comparison.
     */
    fun freeName(wanted: String, taken: Collection<String>): String {
        val start = wanted.trim()
        // Names are compared trimmed and lowercased, so " Counter" clashes with "counter".
        val used = taken.map { it.trim().lowercase() }.toSet()
        if (start.lowercase() !in used) return start
        var number = 2
        // Example: "Kitchen" with "kitchen" and "Kitchen 2" taken gives "Kitchen 3".
        while ("$start $number".lowercase() in used) number++
        return "$start $number"
    }

    /** Percent of a slide pushed so far; 0 for an empty total (no division by zero). */
    fun percent(sent: Long, total: Long): Int =
        if (total <= 0) 0 else (sent * 100 / total).toInt().coerceIn(0, 100)

    /** The page rotation rounded up to whole minutes, at least 1. */
    fun everyMinutes(cycleSec: Int): Int =
        (((cycleSec + 59) / 60).coerceAtLeast(1))

    /**
     * Which device ids a control sends to: one chosen TV, the whole group, or nothing. [choice] null, or an id not
     * in [all], gives nothing.
     */
    fun targets(choice: String?, all: List<String>): List<String> = when {
        choice == null -> emptyList()
        // An id equal to ALL selects the whole group, since this check comes first.
        choice == ALL -> all
        all.contains(choice) -> listOf(choice)
        else -> emptyList()
    }

    /**
     * The next page rotation in whole seconds. [dir] below 0 is shorter, otherwise longer. Past the short end the
     * first step is returned, capped at [sec] (at least 1); past the long end the last step, or [sec] if larger.
     */
    fun stepSeconds(sec: Int, dir: Int, steps: List<Int> = SECONDS): Int = if (dir < 0)
        /**
         * With steps 10, 20, 40: 25 shorter gives 20, and 5 shorter gives 5. An empty steps list
         * throws.
         */
        steps.lastOrNull { it < sec } ?: steps.first().coerceAtMost(sec.coerceAtLeast(1))
    else
        steps.firstOrNull { it > sec } ?: steps.last().coerceAtLeast(sec)

    /** A rotation worded for a person ("40 s", "2 min", "2 min 30 s"); whole minutes become minutes. */
    fun secondsLabel(sec: Int): String = when {
        sec < 60 -> "$sec s"
        // 120 gives "2 min"; 150 falls through to "2 min 30 s".
        sec % 60 == 0 -> "${sec / 60} min"
        else -> "${sec / 60} min ${sec % 60} s"
    }

    /** Seconds as a clock ("0:08", "2:05"). */
    fun clock(sec: Int): String = "${sec / 60}:${(sec % 60).toString().padStart(2, '0')}"
}
