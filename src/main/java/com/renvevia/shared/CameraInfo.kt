package com.renvevia.shared

/** A camera's id and facing. */
data class CameraInfo(val id: String, val facing: String)
