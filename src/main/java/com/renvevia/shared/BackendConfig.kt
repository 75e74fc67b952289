package com.renvevia.shared

/** Base URL of the backend that the clients talk to: the `backend.url` setting, else the given one. */
object BackendConfig {
    val BASE_URL: String get() = System.getProperty("backend.url", "https://www.backend.example").trimEnd('/')
}
