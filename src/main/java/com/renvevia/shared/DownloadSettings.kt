/*
 * Holds download preferences with defaults: seven days, quiet hours off (01:00–06:00), sharing on.
 */
package com.renvevia.shared

data class DownloadSettings(
    val days: Int = 7,
    val quietHours: Boolean = false,
    val quietFrom: String = "01:00",
    val quietTo: String = "06:00",
    val speedLimitMbps: Int = 0,
    val shareBetweenTvs: Boolean = true,
    val timezone: String? = null
)
