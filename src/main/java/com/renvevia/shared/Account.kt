package com.renvevia.shared

/** The company behind the login. */
data class Account(
    val id: String,
    val name: String,
    val timezone: String,
    val language: String,
    val fallbackPlaylistId: String?,
    val aiCredits: Int,
    // How many days the playback history is kept.
    val eventRetentionDays: Int = DEFAULT_EVENT_RETENTION_DAYS,

    // The server's verdict on whether the setup wizard still owes this
    // account a first playlist.
    val needsSetup: Boolean = false,

    // The kind of business; null when unset.
    val businessType: String? = null,

    // The company's download settings.
    val downloads: DownloadSettings = DownloadSettings()
) {
    companion object {
        /**
         * Fallback for eventRetentionDays, so an Account built without that argument keeps 30
         * days.
         */
        const val DEFAULT_EVENT_RETENTION_DAYS = 30
    }
}
