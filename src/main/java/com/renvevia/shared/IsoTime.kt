package com.renvevia.shared

import java.time.Instant
import java.time.OffsetDateTime

/** ISO-8601 timestamps to and from epoch milliseconds. */
object IsoTime {
    /** Epoch milliseconds, or null when [iso] is absent or not a timestamp. */
    fun parse(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return runCatching { Instant.parse(iso).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
            .getOrNull()
    }

    /** The UTC timestamp of [ms], e.g. "2026-01-02T03:04:05Z". */
    fun format(ms: Long): String = Instant.ofEpochMilli(ms).toString()
}
