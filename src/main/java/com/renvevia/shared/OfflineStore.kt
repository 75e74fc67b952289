/*
 * Saves a bundle's raw JSON by writing a sibling ".tmp" file and renaming it over the target; load
 * returns null when the file is missing or cannot be parsed.
 */
package com.renvevia.shared

import java.io.File
import java.io.IOException

/** Persists an offline bundle in a single file. */
class OfflineStore(private val file: File) {
    fun save(bundle: OfflineBundle) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(bundle.rawJson)
        if (!tmp.renameTo(file)) throw IOException("Couldn't save the bundle")
    }

    fun load(): OfflineBundle? = try {
        if (file.isFile) JsonParsing.offline(file.readText()) else null
    } catch (_: Exception) {
        null
    }

    fun clear() {
        file.delete()
    }
}
