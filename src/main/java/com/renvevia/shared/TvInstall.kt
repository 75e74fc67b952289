package com.renvevia.shared

/**
 * The ways to install the TV app (Google Play / Amazon / short link /
 * Downloader code / APK download page). Only the Play URL is required,
 * the other fields are optional.
 */
data class TvInstall(
    val playUrl: String =
        "https://play.google.com/store/apps/details?id=com.example.tvapp",
    /** Extra link: the Play opt-in. */
    val playOptIn: String? = null,
    /** Extra link: the Play group. */
    val playGroupUrl: String? = null,
    val amazonUrl: String? = null,
    /** Short link. */
    val shortUrl: String? = null,
    /** Code for the Downloader app. */
    val downloaderCode: String? = null,
    /** APK download page. */
    val downloadPage: String? = null,
)
