package com.renvevia.shared

import java.io.File
import java.io.IOException

/**
 * Persists the last known plan to a small JSON file. The file body is
 * [NextResponse.rawJson] verbatim; [load] re-parses it through JsonParsing,
 * so there is no second serialiser.
 */
class PlanStore(private val file: File) {

    /** Atomic-ish save: write to a temp file, then rename over the target. */
    @Throws(IOException::class)
    fun save(next: NextResponse) {
        // The temp file sits in the target's own directory, so the rename stays within one
        // directory.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(next.rawJson)
        if (!tmp.renameTo(file)) throw IOException("Couldn't save the plan")
    }

    /** Returns the cached plan, or null if none / corrupt. */
    fun load(): NextResponse? = try {
        if (file.isFile) JsonParsing.next(file.readText()) else null
    } catch (_: Exception) {
        // Any read or parse failure is reported as no cached plan.
        null
    }

    fun clear() { file.delete() }
}
