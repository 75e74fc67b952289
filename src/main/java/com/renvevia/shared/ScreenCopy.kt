/*
 * Records a device's named copy string with its size in bytes.
 */
package com.renvevia.shared

data class ScreenCopy(val deviceId: String, val name: String, val copy: String, val sizeBytes: Long)
