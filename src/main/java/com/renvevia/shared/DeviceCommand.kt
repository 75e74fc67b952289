package com.renvevia.shared

/** A remote command queued for a device; its [id] is acknowledged in the next report. */
data class DeviceCommand(val id: String, val type: String)
