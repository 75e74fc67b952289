package com.renvevia.shared

/**
 * Client identity stamped on requests, plus the policy stamp the server
 * last reported.
 */
object ClientId {
    const val HEADER = "X-Ulloo-Client"

    /** Header carrying the server's policy stamp. */
    const val POLICY_HEADER = "X-Ulloo-Policy"

    /**
     * The last policy stamp the server told us about, or null before we have
     * heard one.
     */
    @Volatile var stamp: String? = null
        private set

    /**
     * Called with the new stamp when one arrives that is not what we held
     * before. Not called for the first stamp.
     */
    @Volatile var onStampChanged: (String) -> Unit = {}

    /**
     * Record the policy stamp the server spoke. An empty stamp is ignored and
     * an unchanged one is dropped, so the callback means "the policy changed",
     * not "a stamp was seen".
     */
    fun sawStamp(s: String) {
        // An empty stamp leaves the stamp already held in place.
        if (s.isEmpty()) return
        if (s != stamp) {
            // Read before stamp is assigned; checked afterwards it would always be false and the
            // first stamp would fire the callback.
            val first = stamp == null
            stamp = s
            if (!first) onStampChanged(s)
        }
    }

    /** The value every request stamps; "" until [set]. */
    @Volatile var header: String = ""
        private set

    /** Compose the header from app identity plus hardware. */
    fun set(
        app: String, versionName: String, versionCode: Long,
        platform: String, sdk: Int,
    ) {
        header = format(app, versionName, versionCode, platform, sdk)
    }

    /** Test hook: back to the empty no-header state. */
    internal fun reset() { header = "" }

    fun format(
        app: String, versionName: String, versionCode: Long,
        platform: String, sdk: Int,
    ): String {
        // Keep only letters, digits and ".-_", capped at 40 characters.
        val version = versionName.filter { it.isLetterOrDigit() || it in ".-_" }
            .take(40).ifEmpty { "0" }
        // For example, ("tv", "1.2 beta!", 42, "android", 30) gives "tv/1.2beta+42 (android; 30)".
        // A version left empty after filtering becomes "0".
        return "$app/$version+$versionCode ($platform; $sdk)"
    }
}
