package com.renvevia.mobile

import org.json.JSONObject

/** One screen that answered nearby: its address, plus its name, status or error. */
internal data class Nearby(
    val host: String, val port: Int,
    val name: String? = null, val status: JSONObject? = null,
    val error: String? = null,
)
