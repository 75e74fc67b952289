package com.renvevia.shared

/**
 * Каналы установки TV-app (Google Play / Amazon / короткая ссылка /
 * Downloader-код / страница скачивания APK). Обязателен только Play URL,
 * остальные поля опциональны.
 */
data class TvInstall(
    val playUrl: String =
        "https://play.google.com/store/apps/details?id=com.example.tvapp",
    /** Доп. ссылка — Play opt-in. */
    val playOptIn: String? = null,
    /** Доп. ссылка — Play-группа. */
    val playGroupUrl: String? = null,
    val amazonUrl: String? = null,
    /** Короткая ссылка. */
    val shortUrl: String? = null,
    /** Код для Downloader app. */
    val downloaderCode: String? = null,
    /** Страница скачивания APK. */
    val downloadPage: String? = null,
)
