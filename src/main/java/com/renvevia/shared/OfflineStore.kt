package com.renvevia.shared

import java.io.File

/** Persists an offline bundle in a single file. */
class OfflineStore(private val file: File) {
    fun save(bundle: OfflineBundle) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(bundle.rawJson)
        tmp.renameTo(file)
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
