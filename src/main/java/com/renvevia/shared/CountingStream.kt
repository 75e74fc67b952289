package com.renvevia.shared

import java.io.FilterOutputStream
import java.io.OutputStream

/** An [OutputStream] that reports the running count of bytes written
 *  through it. */
internal class CountingStream(
    private val out: OutputStream,
    private val onProgress: (Long) -> Unit,
) : FilterOutputStream(out) {
    /**
     * Running total since construction, so each callback gets the cumulative count.
     */
    private var sent = 0L

    override fun write(b: Int) {
        out.write(b)
        sent += 1
        onProgress(sent)
    }

    /**
     * Sends the whole array to out in one call; the inherited version writes byte by byte through
     * write(Int).
     */
    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
        sent += len
        onProgress(sent)
    }
}
