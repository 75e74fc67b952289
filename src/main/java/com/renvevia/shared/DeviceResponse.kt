/*
 * Carries one device's state as a single immutable value. Only id, name and status must be
 * supplied. Every other field falls back to null, false, an empty list, or "none" for source.
 */
package com.renvevia.shared

data class DeviceResponse(
    val id: String,
    val name: String,
    val status: String,
    val nowPlaying: String? = null,
    val source: String = "none",
    val lastSeenAt: String? = null,
    val appVersion: String? = null,
    val lastError: String? = null,
    val fallbackPlaylistId: String? = null,
    val groupIds: List<String> = emptyList(),
    val eventName: String? = null,
    val hasOverride: Boolean = false,
    val capabilities: DeviceCapabilities? = null,
    val countAudience: Boolean = false,
    val guestCast: Boolean = false,
    val health: DeviceHealth? = null,
    val sync: SyncStatus? = null,
    val readiness: Readiness? = null,
    val support: List<Feature> = emptyList(),
    val override: OverrideInfo? = null,
    val local: LocalInfo? = null,
    val place: String? = null,
    val approxLocation: ApproxLocation? = null,
    val preview: List<PreviewItem> = emptyList(),
    val player: String? = null,
    val display: String? = null,
    val origin: ScreenOrigin? = null
) {
    /**
     * This is computed on each read rather than stored, so equals, copy and toString leave it out.
     * It is true only for the exact, case-sensitive string "browser", and false when player is
     * null.
     */
    val isBrowserPlayer: Boolean get() = player == "browser"
}
