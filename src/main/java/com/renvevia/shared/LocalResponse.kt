package com.renvevia.shared

import java.io.File
import org.json.JSONObject

/** What a [LocalHttpServer] handler answers: a JSON [body] with its [status], or a [file]. */
class LocalResponse(
    val status: Int = 200,
    val body: JSONObject = JSONObject(),
    val file: File? = null,
) {
    companion object {
        fun error(status: Int, message: String) = LocalResponse(status, JSONObject().put("error", message))
    }
}
