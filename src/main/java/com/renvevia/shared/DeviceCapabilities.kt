/*
 * Holds a snapshot of a device's capabilities, in which every field defaults to empty, false, zero
 * or null. Equality comes from the data class and covers every constructor property, so
 * sameHardware nulls updatedAt on both copies to compare everything else.
 */
package com.renvevia.shared

/**
 * A device's capabilities snapshot.
 */
data class DeviceCapabilities(
    val cameras: List<CameraInfo> = emptyList(),
    val microphone: Boolean = false,
    val touch: Boolean = false,
    val display: String? = null,
    val android: String? = null,
    val model: String? = null,
    val updatedAt: String? = null,
    val os: String? = null,
    val soc: String? = null,
    val ramMb: Int = 0,
    val lowRam: Boolean = false,
    val cpuCores: Int = 0,
    val abis: List<String> = emptyList(),
    val refreshHz: Double = 0.0,
    val hdr: List<String> = emptyList(),
    val decoders: List<VideoDecoder> = emptyList(),
    val usbHost: Boolean = false,
    val bluetooth: Boolean = false,
    val ethernet: Boolean = false,
    val offlineDays: Int = 0,
    val peerCopy: Boolean = false,
) {
    /**
     * Recomputed from cameras on each read and not a constructor property, so equals and copy
     * ignore it; an empty camera list gives false.
     */
    val hasCamera: Boolean get() = cameras.isNotEmpty()

    /**
     * Whether [other] reports the same hardware: every field compares exactly,
     * except [updatedAt], which is ignored.
     */
    fun sameHardware(other: DeviceCapabilities?): Boolean =
        other != null &&
            copy(updatedAt = null) ==
            other.copy(updatedAt = null)
}
