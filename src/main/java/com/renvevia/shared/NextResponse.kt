package com.renvevia.shared

/** Kết quả poll thiết bị. [rawJson] giữ nguyên JSON gốc. */
data class NextResponse(
    val plan: PlayPlan,
    val deviceName: String,
    val commands: List<DeviceCommand>,
    val pollAfterSec: Int,
    val countAudience: Boolean,
    val guestCast: Boolean,
    val rawJson: String,
    // Phiên bản bundle offline; null khi không có.
    val offlineVersion: String? = null,
    // Thời gian "now" của server (epoch ms); null khi không có.
    val serverTimeMs: Long? = null,
    // Chính sách cấu hình kèm theo; null khi không có.
    val policy: ClientPolicy? = null,
    // Phiên bản khóa mã hóa cache cục bộ; mặc định 0.
    val localKeyVersion: Int = 0,
    val deviceId: String? = null,
    val downloads: DownloadSettings? = null,
    val peers: List<Peer> = emptyList(),
)
