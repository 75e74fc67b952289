package com.renvevia.shared

import java.io.File
import java.io.FileInputStream
import org.json.JSONObject

/**
 * Pushes an offline playlist over a [LocalClient]: begins a sync, uploads each file the other side
 * reports as `missing` (once per hash), then commits, reporting progress along the way.
 */
object OfflineSync {

    data class Progress(val filesDone: Int, val filesTotal: Int, val bytesDone: Long, val bytesTotal: Long)

    /**
     * @param playlist  the playlist to push
     * @param fileOf    returns the local file for a PlayItem, or null if there is none
     */
    fun push(
        client: LocalClient,
        playlist: OfflinePlaylist,
        fileOf: (PlayItem) -> File?,
        onProgress: (Progress) -> Unit = {},
    ): JSONObject {
        val begin = client.syncBegin(playlist.json())
        val missing = begin.optJSONArray("missing")
            ?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
        val todo = playlist.files.filter { it.sha256 in missing }.distinctBy { it.sha256 }
        val total = todo.sumOf { it.sizeBytes }
        var done = 0L
        onProgress(Progress(0, todo.size, 0, total))
        todo.forEachIndexed { i, item ->
            val file = fileOf(item)?.takeIf { it.isFile }
                ?: throw ApiException(-3, "${item.title} is no longer on this phone; remove it from the playlist")
            client.syncFile(
                OfflineLibrary.MIME[item.url.orEmpty().substringAfterLast('.')] ?: "application/octet-stream",
                file.length(),
                item.sha256!!,
            ) { FileInputStream(file) }
            done += item.sizeBytes
            onProgress(Progress(i + 1, todo.size, done, total))
        }
        return client.syncCommit(playlist.version)
    }
}
