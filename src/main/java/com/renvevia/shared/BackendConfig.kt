package com.renvevia.shared

/** Base URL of the backend that the clients talk to. */
object BackendConfig {
    val BASE_URL: String = "https://www.backend.example".trimEnd('/')
}
