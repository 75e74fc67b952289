package com.renvevia.mobile

import com.renvevia.shared.ApproxLocation
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.DownloadSettings
import com.renvevia.shared.Readiness
import com.renvevia.shared.ScreenOrigin
import com.renvevia.shared.SyncStatus
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.Random

/**
 * Plain formatting helpers. Pure functions with no Android or Compose
 * imports, so they unit-test stand-alone.
 */
object Format {
    private val dayLetters = listOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")

    /** Day letter (0=Sun..6=Sat). */
    fun dayLetter(day: Int): String = dayLetters[day]

    private val eventFmt = DateTimeFormatter.ofPattern("EEE d MMM, HH:mm")

    fun duration(totalSec: Long): String = when {
        totalSec < 60 -> "${totalSec}s"
        // 125 gives "2m 05s". Past an hour the seconds drop, so 3725 gives "1h 02m".
        totalSec < 3600 -> String.format("%dm %02ds", totalSec / 60, totalSec % 60)
        else -> String.format("%dh %02dm", totalSec / 3600, (totalSec % 3600) / 60)
    }

    /** "min 8s · max 2m" (null when both are 0 = off). */
    fun timing(minSec: Int, maxSec: Int): String? {
        val parts = listOfNotNull(
            if (minSec > 0) "min ${duration(minSec.toLong())}" else null,
            if (maxSec > 0) "max ${duration(maxSec.toLong())}" else null,
        )
        return parts.joinToString(" · ").ifEmpty { null }
    }

    /**
     * Parse a duration field: blank -> 0 (off), otherwise whole seconds within
     * 0..86400. Null = invalid input the UI should flag instead of saving.
     */
    fun parseSeconds(text: String): Int? {
        val t = text.trim()
        if (t.isEmpty()) return 0
        val n = t.toIntOrNull() ?: return null
        // Negatives, decimals, values too large for Int and anything over a day all give null.
        return if (n in 0..MAX_TIMING_SEC) n else null
    }

    /** "just now" / "3 min ago" / "2 h ago" / "4 d ago". */
    fun ago(iso: String?, now: Instant = Instant.now()): String? {
        val t = parseInstant(iso) ?: return null
        val sec = Duration.between(t, now).seconds
        return when {
            sec < 30 -> "just now"
            // From 30 to 59 seconds the minute count would be 0, so it is raised to 1. Future
            // times give a negative count and read "just now".
            sec < 3600 -> "${maxOf(1L, sec / 60)} min ago"
            sec < 86400 -> "${sec / 3600} h ago"
            else -> "${sec / 86400} d ago"
        }
    }

    fun parseInstant(iso: String?): Instant? = try {
        // The text needs an offset or Z. A bare date or local time fails to parse and gives null.
        if (iso.isNullOrBlank()) null else ZonedDateTime.parse(iso).toInstant()
    } catch (_: DateTimeParseException) {
        null
    }

    /** "2026-07-04" -> "Sat 4 Jul 2026". */
    fun friendlyDate(iso: String): String? = runCatching {
        LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH))
    }.getOrNull()

    /** Validate and normalise a clock string ("7.05" -> "07:05"); null if invalid. */
    fun normalizeClock(input: String): String? {
        // Accepts ':' or '.' as the separator and one- or two-digit hours. "24:00" and "7:5" are
        // rejected.
        val m = Regex("^\\s*(\\d{1,2})[:.](\\d{2})\\s*$").matchEntire(input) ?: return null
        val h = m.groupValues[1].toInt()
        val mi = m.groupValues[2].toInt()
        if (h > 23 || mi > 59) return null
        return "%02d:%02d".format(h, mi)
    }

    const val MAX_TIMING_SEC = 86400

    /**
     * A max of 0 means no maximum, so any min passes.
     */
    fun validTiming(minSec: Int, maxSec: Int): Boolean = maxSec == 0 || minSec <= maxSec

    /** [3,4] -> "We Th"; none or all seven -> "Every day"; weekdays/weekends named. */
    fun days(days: List<Int>): String {
        // Duplicates and order don't matter, so [4,3,3] reads "We Th".
        val d = days.distinct().sorted()
        return when {
            d.isEmpty() || d.size == 7 -> "Every day"
            d == listOf(1, 2, 3, 4, 5) -> "Mon–Fri"
            d == listOf(0, 6) -> "Weekends"
            else -> d.joinToString(" ") { dayLetters[it] }
        }
    }

    /** "09:00" + "20:00" -> "09:00–20:00"; equal times read as all-day. */
    fun window(start: String, end: String): String = when {
        start == end -> "All day"
        // Plain string comparison is correct only for zero-padded "HH:mm" values. "9:00" would
        // sort after "20:00".
        end < start -> "$start–$end (overnight)"
        else -> "$start–$end"
    }

    /** Bytes as B, whole KB, MB with one decimal, GB with two. */
    fun bytes(n: Long): String = when {
        n < 1024L -> "$n B"
        // %.0f rounds half up, so 1536 bytes gives "2 KB".
        n < 1024L * 1024 -> String.format("%.0f KB", n / 1024.0)
        n < 1024L * 1024 * 1024 -> String.format("%.1f MB", n / (1024.0 * 1024))
        else -> String.format("%.2f GB", n / (1024.0 * 1024 * 1024))
    }

    /** A date and clock time in [zone] as an ISO instant; null for unparseable input. */
    fun eventInstant(date: String, time: String, zone: ZoneId): String? {
        val t = normalizeClock(time) ?: return null
        return try {
            val ld = LocalDate.parse(date.trim())
            // ZonedDateTime.of moves a time inside a DST gap forward by the length of the gap.
            ZonedDateTime.of(ld, java.time.LocalTime.parse(t), zone).toInstant().toString()
        } catch (_: DateTimeParseException) {
            null
        }
    }

    /** ISO instant -> "Tue 7 Jul, 20:00"; unparseable input comes back as is. */
    fun eventTime(iso: String, zone: ZoneId): String =
        parseInstant(iso)?.atZone(zone)?.format(eventFmt) ?: iso

    private val dayFmt = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)

    /** "HH:mm" for today, otherwise prefixed with the weekday ("Tue 20:00"). */
    fun dayClock(t: Instant, zone: ZoneId, now: Instant = Instant.now()): String {
        val z = t.atZone(zone)
        val clock = z.format(clockFmt)
        return if (z.toLocalDate() == now.atZone(zone).toLocalDate()) clock else "${z.format(dayFmt)} $clock"
    }

    data class ReadyLine(val tone: Tone, val text: String, val progress: Float? = null) {
        enum class Tone { Good, Warn, Muted }
    }

    /** The readiness sentence: warns for an upcoming event not yet covered. */
    fun readinessLine(r: Readiness?, zone: ZoneId, now: Instant = Instant.now()): ReadyLine? {
        if (r == null) return null
        val starts = parseInstant(r.eventStartsAt)
        // This is checked first. Any named event with a parseable start gives the warning,
        // whatever the download state.
        if (r.eventName != null && starts != null) {
            val left = if (r.leftMb > 0) ": ${megabytes(r.leftMb)} still to download" else ""
            return ReadyLine(ReadyLine.Tone.Warn, "Not ready for ${r.eventName} (${dayClock(starts, zone, now)})$left")
        }
        if (r.state == "downloading") {
            val left = if (r.leftMb > 0) " · ${megabytes(r.leftMb)} left" else ""
            // A zero total gives progress 0 rather than NaN from 0/0.
            val frac = if (r.itemsTotal > 0) r.itemsReady.toFloat() / r.itemsTotal.toFloat() else 0f
            return ReadyLine(ReadyLine.Tone.Muted, "Downloading ${r.itemsReady} of ${r.itemsTotal}$left", frac)
        }
        val until = parseInstant(r.readyUntil)
        // "ready" counts only while readyUntil is still ahead of now. A lapsed time falls through
        // to "Not ready offline".
        return if (r.state == "ready" && until != null && until.isAfter(now)) {
            ReadyLine(ReadyLine.Tone.Good, "Ready offline until ${dayClock(until, zone, now)}")
        } else {
            ReadyLine(ReadyLine.Tone.Muted, "Not ready offline")
        }
    }

    /** "3 days · quiet 22:00–07:00 · 200 Mbit/s". */
    fun downloadsSummary(d: DownloadSettings): String {
        val parts = mutableListOf(if (d.days == 1) "1 day" else "${d.days} days")
        if (d.quietHours) parts.add("quiet ${d.quietFrom}–${d.quietTo}")
        if (d.speedLimitMbps > 0) parts.add("${d.speedLimitMbps} Mbit/s")
        return parts.joinToString(" · ")
    }

    private val clockFmt = DateTimeFormatter.ofPattern("HH:mm")

    /** An instant as "HH:mm" in [zone]. */
    fun clockAt(t: Instant, zone: ZoneId): String = t.atZone(zone).format(clockFmt)

    /** "HH:mm" from an ISO instant; null if it doesn't parse. */
    fun clockTime(iso: String, zone: ZoneId = ZoneId.systemDefault()): String? =
        parseInstant(iso)?.atZone(zone)?.format(clockFmt)

    /** "19:00–24:00" from a schedule's start/end ISO (24:00 for an end at midnight). */
    fun clockRange(startIso: String, endIso: String, zone: ZoneId): String {
        val s = parseInstant(startIso)?.atZone(zone)?.format(clockFmt) ?: "?"
        val e = parseInstant(endIso)?.atZone(zone)?.let {
            // An end at local midnight shows as 24:00, so an evening slot reads "19:00–24:00". A
            // midnight start stays 00:00. An unparseable side shows "?".
            if (it.hour == 0 && it.minute == 0) "24:00" else it.format(clockFmt)
        } ?: "?"
        return "$s–$e"
    }

    /**
     * "19:00" + "00:30" on Saturday = the Sat 19:00 → Sun 00:30 instants; an end at or
     * before the start wraps to the next day.
     */
    fun onceWindow(date: String, start: String, end: String, zone: ZoneId): Pair<String, String>? {
        val s = normalizeClock(start) ?: return null
        val e = normalizeClock(end) ?: return null
        val day = runCatching { LocalDate.parse(date.trim()) }.getOrNull() ?: return null
        // Comparing "HH:mm" strings works because normalizeClock zero-pads both. An end equal to
        // the start also wraps, giving a 24-hour window.
        val next = if (e <= s) day.plusDays(1) else day
        val startIso = eventInstant(day.toString(), s, zone) ?: return null
        val endIso = eventInstant(next.toString(), e, zone) ?: return null
        return startIso to endIso
    }

    /** Now until a typed time: today, rolling to tomorrow when the time has passed. */
    fun nowUntil(end: String, zone: ZoneId, now: Instant = Instant.now()): Pair<String, String>? {
        val e = normalizeClock(end) ?: return null
        val today = now.atZone(zone).toLocalDate()
        val ts = ZonedDateTime.of(today, java.time.LocalTime.parse(e), zone)
        // isAfter is strict, so a time already reached in the current minute rolls to tomorrow.
        // plusDays on the zoned value keeps the local clock time across a DST change.
        val endZoned = if (ts.toInstant().isAfter(now)) ts else ts.plusDays(1)
        return now.toString() to endZoned.toInstant().toString()
    }

    /** True when [startIso, endIso) sits wholly inside [outerStart, outerEnd]. */
    fun inside(startIso: String, endIso: String, outerStart: String, outerEnd: String): Boolean {
        val s = parseInstant(startIso) ?: return false
        val e = parseInstant(endIso) ?: return false
        val os = parseInstant(outerStart) ?: return false
        val oe = parseInstant(outerEnd) ?: return false
        // The span must be non-empty. Both outer bounds are inclusive.
        return s.isBefore(e) && !s.isBefore(os) && !e.isAfter(oe)
    }

    /** The next [n] days as (iso date, chip label): Today, Tomorrow, then "Thu 9". */
    fun dayChoices(today: LocalDate, n: Int = 7): List<Pair<String, String>> = (0 until n).map { i ->
        val day = today.plusDays(i.toLong())
        day.toString() to when (i) {
            0 -> "Today"
            1 -> "Tomorrow"
            else -> day.format(dayChipFmt)
        }
    }

    private val dayChipFmt = DateTimeFormatter.ofPattern("EEE d")

    /** Label for a playlist source; any other value reads as Standby. */
    fun source(source: String): String = when (source) {
        "schedule" -> "Schedule"
        "event" -> "Event"
        "override" -> "Published now"
        "account_fallback" -> "Account default"
        "device_fallback" -> "Screen default"
        else -> "Standby"
    }

    /** Minutes from [now] until the next local midnight, rounded up and at least 1. */
    fun minutesToEndOfDay(zone: ZoneId, now: Instant = Instant.now()): Int {
        // atStartOfDay(zone) gives the first valid instant of tomorrow, even when a DST change
        // falls at midnight.
        val midnight = now.atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant()
        val ms = Duration.between(now, midnight).toMillis()
        // Rounds up. 30 s before midnight gives (30000 + 59999) / 60000 = 1. At exactly local
        // midnight the result is a whole day, 1440 minutes. The floor of 1 keeps it apart from the
        // 0 that sendDurations uses for "until stopped".
        return maxOf(1, ((ms + 59_999) / 60_000).toInt())
    }

    /** Override durations as (label, minutes); 0 means until stopped. */
    fun sendDurations(zone: ZoneId, now: Instant = Instant.now()): List<Pair<String, Int>> = listOf(
        "15 min" to 15,
        "1 hour" to 60,
        "Until end of day" to minutesToEndOfDay(zone, now),
        "Until I stop it" to 0,
    )

    /** Megabytes as "512 MB", or as GB with one decimal from 1024 MB up. */
    fun megabytes(mb: Long): String = if (mb >= 1024) {
        // Locale.US fixes the decimal point, so 1536 MB gives "1.5 GB".
        String.format(java.util.Locale.US, "%.1f GB", mb / 1024.0)
    } else {
        "$mb MB"
    }

    /** The screen's sync line: offline readiness, items, size still needed, last sync. */
    fun syncSummary(sync: SyncStatus?, zone: ZoneId, now: Instant = Instant.now()): String {
        if (sync == null) return "Not synced yet"
        val parts = mutableListOf<String>()
        // Unlike readinessLine, this goes by readyUntil alone, with no state check.
        val until = parseInstant(sync.readyUntil)
        parts.add(
            if (until != null && until.isAfter(now)) {
                "Ready offline until ${dayClock(until, zone, now)}"
            } else {
                "Not ready offline"
            }
        )
        if (sync.itemsTotal > 0) parts.add("${sync.itemsReady}/${sync.itemsTotal} items")
        if (sync.needMb > 0) parts.add(megabytes(sync.needMb))
        ago(sync.syncedAt, now)?.let { parts.add("synced $it") }
        return parts.joinToString(" · ")
    }

    /** An approximate location as "City, Region, Country". */
    fun approxPlace(a: ApproxLocation?): String {
        if (a == null) return ""
        val country = a.country?.let {
            // The country name is looked up in English. An empty result falls back to the raw
            // code.
            Locale.Builder().setRegion(it).build().getDisplayCountry(Locale.ENGLISH).ifEmpty { it }
        }
        // Null or blank parts are skipped, and distinct() drops a repeat such as a city equal to
        // its region. An empty result is "".
        return listOf(a.city, a.region, country).filter { !it.isNullOrBlank() }.distinct().joinToString(", ")
    }

    /** An origin as "place · network name". */
    fun originWhere(o: ScreenOrigin): String = listOfNotNull(
        approxPlace(o.place).ifEmpty { null },
        o.network?.let { "network $it" },
    ).joinToString(" · ")

    /** An OpenStreetMap link for a location with coordinates. */
    fun mapLink(a: ApproxLocation?): String? {
        val lat = a?.lat ?: return null
        val lon = a.lon ?: return null
        return "https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=11/$lat/$lon"
    }

    /** A screen's place, else its approximate location. */
    fun screenWhere(d: DeviceResponse): String = d.place ?: approxPlace(d.approxLocation)

    /**
     * These are legacy tzdb spellings such as Asia/Calcutta. Leaving them out keeps one place from
     * being listed under two names.
     */
    private val renamed = setOf(
        "Asia/Calcutta", "Asia/Katmandu", "Asia/Saigon", "Asia/Rangoon", "Europe/Kiev",
        "Atlantic/Faeroe", "America/Godthab", "Pacific/Truk", "Pacific/Ponape",
        "Pacific/Enderbury", "Africa/Asmera",
    )

    /** The time zones to pick from: proper Region/City ids, old names and 'Etc' excluded, plus UTC. */
    fun timeZones(): List<String> {
        // These prefixes name neither a continent nor an ocean, e.g. US/Eastern.
        val odd = setOf("Etc", "SystemV", "US", "Canada", "Brazil", "Chile", "Mexico")
        // Only ids with a '/' and an uppercase first letter pass, so a bare UTC is dropped here
        // and added back once.
        return ZoneId.getAvailableZoneIds()
            .filter { id -> '/' in id && id.first().isUpperCase()
                && id !in renamed && id.substringBefore('/') !in odd }
            .plus("UTC").distinct().sorted()
    }

    /** "GMT+3" / "GMT+5:30" / "GMT" for a zone id at [now] (DST-aware). */
    fun zoneOffset(id: String, now: Instant = Instant.now()): String {
        // An unknown or malformed id falls back to offset 0 and reads "GMT" instead of throwing.
        val secs = runCatching { ZoneId.of(id).rules.getOffset(now).totalSeconds }.getOrDefault(0)
        if (secs == 0) return "GMT"
        val sign = if (secs < 0) "-" else "+"
        val a = kotlin.math.abs(secs); val h = a / 3600; val m = a % 3600 / 60
        // Asia/Kolkata at +19800 s gives h 5 and m 30, so "GMT+5:30". An offset of -9000 s gives
        // "GMT-2:30".
        return "GMT$sign$h" + if (m != 0) ":%02d".format(m) else ""
    }

    /**
     * Filter zones for the time-zone picker: every word must appear in the zone id
     * or its "GMT+x" offset, so "london", "eur lon" and "gmt+5:30" all work.
     */
    fun filterZones(all: List<String>, query: String, now: Instant = Instant.now()): List<String> {
        val words = query.lowercase()
            .replace('_', ' ').split(' ', '/').filter { it.isNotBlank() }
        // A blank query returns the full list unchanged.
        if (words.isEmpty()) return all
        return all.filter { id ->
            val hay = "${id.replace('_', ' ')} ${zoneOffset(id, now)}".lowercase()
            words.all { it in hay }
        }
    }

    /** A copy's label: "av1-1080" -> "AV1 1080p"; null for the original. */
    fun copyName(name: String?): String? {
        // Null, empty or "original" mean the source file itself.
        if (name.isNullOrEmpty() || name == "original") return null
        val codec = name.substringBefore('-')
        // The "" default keeps a name without '-' from being read as its own resolution, so "webp"
        // gives "WebP" alone.
        val res = name.substringAfter('-', "")
        val label = when (codec) {
            "av1" -> "AV1"
            "h264" -> "H.264"
            "hevc" -> "HEVC"
            "webp" -> "WebP"
            else -> codec.uppercase()
        }
        return if (res.isNotEmpty()) "$label ${res}p" else label
    }

    /** "ff8800" → "#FF8800" (accepts a leading # or not); null for anything not a clean six-digit hex. */
    fun hexColor(input: String): String? {
        // The '#' is added before uppercasing and matching, so "ff8800", "#ff8800" and " #FF8800 "
        // all give "#FF8800".
        val t = input.trim().let { if (it.startsWith("#")) it else "#$it" }.uppercase()
        return if (t.matches(Regex("^#[0-9A-F]{6}$"))) t else null
    }

    /** Whole days until [iso] (negative past it); null when there is no parseable date. */
    fun daysUntil(iso: String?, now: Instant = Instant.now()): Long? {
        val t = parseInstant(iso) ?: return null
        // floorDiv rounds toward minus infinity. 36 h ahead gives 1, and 12 h past gives -1 rather
        // than 0.
        return Math.floorDiv(Duration.between(now, t).seconds, 86400)
    }

    /** "2 h left" / "41 min left" / "ended". */
    fun left(iso: String?, now: Instant = Instant.now()): String {
        val t = parseInstant(iso) ?: return ""
        val sec = Duration.between(now, t).seconds
        return when {
            sec <= 0 -> "ended"
            // Less than a minute left still reads "1 min left". Zero or past reads "ended".
            sec < 3600 -> "${maxOf(1L, sec / 60)} min left"
            sec < 86400 -> "${sec / 3600} h left"
            else -> {
                val d = sec / 86400
                if (d == 1L) "1 day left" else "$d days left"
            }
        }
    }

    /** A folder's retention line. */
    fun retention(deletesAt: String?, now: Instant = Instant.now()): String {
        val days = daysUntil(deletesAt, now)
        return when {
            // Anything less than a full day ahead, or already past, reads "Deletes today".
            days != null -> if (days <= 0) "Deletes today"
                else if (days == 1L) "Deletes tomorrow" else "Deletes in $days days"
            else -> "Kept until you delete it"
        }
    }

    /** "2026-07-04" -> "Sat, 4 Jul 2026"; null if it doesn't parse. */
    fun longDate(iso: String): String? = runCatching {
        LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH))
    }.getOrNull()

    /** "45 min" / "2 h" / "1 h 30 min". */
    fun durationWords(minutes: Long): String = when {
        minutes < 60 -> "$minutes min"
        minutes % 60 == 0L -> "${minutes / 60} h"
        else -> "${minutes / 60} h ${minutes % 60} min"
    }

    data class EventSpan(val startIso: String, val endIso: String, val minutes: Long, val nextDay: Boolean)

    /** The event's start/end instants + duration; an end before the start runs past midnight. */
    fun eventSpan(date: String, start: String, end: String, zone: ZoneId): EventSpan? {
        val s = normalizeClock(start) ?: return null
        val e = normalizeClock(end) ?: return null
        val day = runCatching { LocalDate.parse(date.trim()) }.getOrNull() ?: return null
        /**
         * This uses the same rule as onceWindow. "19:00" to "00:30" sets nextDay and gives 330
         * minutes.
         */
        val nextDay = e <= s
        val startIso = eventInstant(day.toString(), s, zone) ?: return null
        val endIso = eventInstant((if (nextDay) day.plusDays(1) else day).toString(), e, zone) ?: return null
        /**
         * Minutes come from the instants, so a span across a DST change counts real elapsed time.
         * For example, 23:00 to 23:00 over a spring-forward night is 1380 minutes.
         */
        val minutes = Duration.between(Instant.parse(startIso), Instant.parse(endIso)).toMinutes()
        return EventSpan(startIso, endIso, minutes, nextDay)
    }

    /** The past [days] days as (date, total), oldest first, zero-filled: a
     *  stable axis even where the input has no entry for a day. */
    fun lastDays(byDay: List<Pair<String, Int>>, today: LocalDate, days: Int = 7): List<Pair<LocalDate, Int>> {
        // Several entries for one date are summed. Keys must be yyyy-MM-dd, as
        // LocalDate.toString() writes them. Dates outside the window are ignored.
        val map = byDay.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }
        // Oldest first: with days 7 the first entry is today minus 6 and the last is today. days 0
        // gives an empty list.
        return (days - 1 downTo 0).map { ago ->
            val date = today.minusDays(ago.toLong())
            date to (map[date.toString()] ?: 0)
        }
    }

    /** True for titles that look like ids or camera/file names rather than real names. */
    fun looksUntitled(title: String, mediaId: String = ""): Boolean =
        title.isBlank() ||
            title == mediaId ||
            title.trim().matches(Regex("""^\d{6,}$""")) ||
            title.trim().matches(Regex("""^[0-9a-f-]{8,}$""", RegexOption.IGNORE_CASE)) ||
            Regex("""^(IMG|VID|PXL|DSC|MVIMG|Screenshot|WhatsApp Image|WhatsApp Video)[-_ ]""",
                RegexOption.IGNORE_CASE).containsMatchIn(title) ||
            Regex("""\.(jpe?g|png|webp|heic|gif|mp4|mov|webm)$""", RegexOption.IGNORE_CASE)
                .containsMatchIn(title)

    /** A random 12-character password from an alphabet without look-alike characters. */
    fun tempPassword(random: Random = SecureRandom()): String {
        // The alphabet has 55 characters, with no i, l, o, I, O, 0 or 1. Twelve picks give about
        // 69 bits with a SecureRandom. Tests can pass a seeded Random.
        val alphabet = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..12).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    }

    fun looksLikeEmail(s: String): Boolean =
        Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(s.trim())

    /** Friendly first-upload title from a device filename. */
    fun suggestedName(fileName: String): String {
        // With no dot the whole name is the stem. ".jpg" gives an empty stem, which looksUntitled
        // rejects.
        val stem = fileName.substringBeforeLast('.').trim()
        if (looksUntitled(stem)) return ""
        // Each run of underscores becomes one space, so "summer__menu" gives "summer menu".
        return stem.replace(Regex("""_+"""), " ")
    }

    /** Word for an audit action code; anything unknown reads as its own words. */
    fun auditWords(action: String): String = when (action) {
        "screen.paired" -> "Screen paired"
        "screen.unpaired" -> "Screen unpaired"
        "screen.local_identify" -> "Identified over the venue Wi-Fi"
        "screen.local_show" -> "Shown over the venue Wi-Fi"
        "screen.local_stop" -> "Stopped over the venue Wi-Fi"
        "screen.loop_created" -> "Screen set up for Simple mode"
        "screen.guest_cast_off" -> "Guest photos without sign-in turned off"
        "screen.guest_cast_on" -> "Guest photos without sign-in turned on"
        "event.guest_link_issued" -> "Guest link made"
        "event.guest_link_revoked" -> "Guest link turned off"
        "event.deleted" -> "Event deleted"
        "event.expired" -> "Ended event's content removed"
        "account.updated" -> "Account settings changed"
        "account.password_reset" -> "Password reset"
        "account.local_key_rotated" -> "Wi-Fi control key changed"
        "team.invited" -> "Teammate invited"
        "team.joined" -> "Teammate joined"
        "team.role_changed" -> "Role changed"
        "team.removed" -> "Teammate removed"
        "team.password_reset" -> "Teammate's password set"
        "support.access_granted" -> "Support access turned on"
        "support.access_revoked" -> "Support access turned off"
        "support.viewed" -> "Acme support looked (read-only)"
        "content.made_everyday" -> "Kept for everyday use"
        else -> action.replace('_', ' ').replace('.', ' ').trim()
            .replaceFirstChar { it.uppercase() }
    }

    /** Friendly label for an audit row's target. */
    fun auditTarget(target: String, zone: ZoneId = ZoneId.systemDefault()): String {
        val roleWords = mapOf("admin" to "Admin", "content_creator" to "Content creator", "viewer" to "Viewer")
        // Strips a trailing id in parentheses such as "(scr_ab12)", together with any space before
        // it.
        val withoutId = target.replace(Regex("""\s*\((scr|user|acct|evt|event|media|game|pl)_[0-9a-z]+\)$""", RegexOption.IGNORE_CASE), "").trim()
        val withRole = withoutId.replace(Regex(""" (as|→) (admin|content_creator|viewer)$""")) { match ->
            " ${match.groupValues[1]} ${roleWords[match.groupValues[2]]}"
        }
        // Only a bare UTC instant ending in Z is shown as a time, as "until …" in zone.
        val instant = Regex("""^\d{4}-\d{2}-\d{2}T[\d:.]+Z$""")
        return if (withRole.matches(instant)) "until ${eventTime(withRole, zone)}" else withRole
    }

    private fun parts(version: String): List<Any>? {
        // Only the start is anchored and find() is used, so any text after the matched part is
        // ignored.
        val match = Regex("""^v?(\d+)\.(\d+)\.(\d+)(?:-([a-z]+)\.?(\d+)?)?(?:\.(\d+))?""")
            .find(version.trim()) ?: return null
        // '~' sorts after every lowercase letter in ASCII, so an untagged release ranks above any
        // tag. "1.2.0" against "1.2.0-rc.3" compares "~" with "rc" and is newer.
        return listOf(
            match.groupValues[1].toInt(),
            match.groupValues[2].toInt(),
            match.groupValues[3].toInt(),
            match.groupValues[4].ifEmpty { "~" },
            match.groupValues[5].toIntOrNull() ?: 0,
        )
    }

    /**
     * Is [latest] strictly newer than [current]? A missing pre-release tag
     * sorts after any tag, so a release beats its pre-releases. Unparseable
     * values never claim to be newer.
     */
    fun isNewer(latest: String?, current: String): Boolean {
        if (latest == null) return false
        val a = parts(latest) ?: return false
        val b = parts(current) ?: return false
        for (i in a.indices) {
            val c = when {
                // Numeric fields compare as numbers, so "1.10.0" beats "1.9.0". Tags compare as
                // strings, so "beta" is older than "rc".
                a[i] is Int && b[i] is Int -> (a[i] as Int).compareTo(b[i] as Int)
                else -> a[i].toString().compareTo(b[i].toString())
            }
            if (c != 0) return c > 0
        }
        // When all five fields are equal, as with "v1.2.3" against "1.2.3", the result is not
        // newer.
        return false
    }
}
