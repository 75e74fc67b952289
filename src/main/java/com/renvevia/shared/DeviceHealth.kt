package com.renvevia.shared

/**
 * Live health snapshot of a device.
 */
data class DeviceHealth(
    val storageFreeMb: Long = 0,
    val storageTotalMb: Long = 0,
    val cacheMb: Long = 0,
    val network: String = "other",
    val wifiLevel: Int = -1,
    val wifiRssi: Int = 0,
    val linkMbps: Int = 0,
    val uptimeSec: Long = 0,
    val updatedAt: String? = null,
)
