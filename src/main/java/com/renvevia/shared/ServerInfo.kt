package com.renvevia.shared

/** The server's version and commit. */
data class ServerInfo(val version: String = "", val commit: String = "")
