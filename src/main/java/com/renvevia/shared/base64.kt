package com.renvevia.shared

/** Standard Base64 of [bytes], with padding. */
fun base64(bytes: ByteArray): String = java.util.Base64.getEncoder().encodeToString(bytes)
