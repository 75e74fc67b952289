package com.renvevia.shared

/** The result of a device poll. [rawJson] keeps the original JSON as it came. */
data class NextResponse(
    val plan: PlayPlan,
    val deviceName: String,
    val commands: List<DeviceCommand>,
    val pollAfterSec: Int,
    val countAudience: Boolean,
    val guestCast: Boolean,
    val rawJson: String,
    // The offline bundle's version; null when there is none.
    val offlineVersion: String? = null,
    // The server's "now" (epoch ms); null when absent.
    val serverTimeMs: Long? = null,
    // The attached client policy; null when absent.
    val policy: ClientPolicy? = null,
    // The version of the local key; 0 by default.
    val localKeyVersion: Int = 0,
    val deviceId: String? = null,
    val downloads: DownloadSettings? = null,
    val peers: List<Peer> = emptyList(),
)
