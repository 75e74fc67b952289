package com.renvevia.shared

import java.io.File
import org.json.JSONObject

/**
 * A request [LocalHttpServer] has read and authorized: headers with lowercased names, the JSON
 * body or the streamed [file], the body's [sha256], and the caller ([by]) with the [key] that
 * signed it (both empty on open routes).
 */
class LocalRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String>,
    val json: JSONObject?,
    val file: File?,
    val sha256: String,
    val by: String,
    val key: String,
)
