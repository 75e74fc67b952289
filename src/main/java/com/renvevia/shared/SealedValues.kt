package com.renvevia.shared

/**
 * Seals a stored string at rest and reads it back, with a stored-format marker. Sealed output is
 * `v1:` + Base64 of the encrypted bytes; anything without the marker is treated as legacy
 * plaintext and returned as-is. [needsReseal] flags those legacy values so they can be rewritten
 * sealed.
 */
class SealedValues(
    private val cipher: ValueCipher,
    private val b64: Base64Codec,
) {
    /**
     * Output always starts with PREFIX, so needsReseal is false for it.
     */
    fun seal(value: String): String =
        PREFIX + b64.encode(cipher.encrypt(value.toByteArray(Charsets.UTF_8)))

    /** Null only when a sealed value can't be decrypted — treat as absent, don't crash. */
    fun open(stored: String): String? {
        if (!stored.startsWith(PREFIX)) return stored // legacy plaintext, handled transparently
        return try {
            cipher.decrypt(b64.decode(stored.removePrefix(PREFIX)))?.let { String(it, Charsets.UTF_8) }
        } catch (_: Exception) {
            // Any exception from Base64 decoding or decryption becomes null rather than
            // propagating.
            null
        }
    }

    fun needsReseal(stored: String): Boolean =
        !stored.startsWith(PREFIX)

    companion object {
        // Changing this marker makes every value already sealed look like legacy plaintext, so
        // open would return it undecrypted.
        const val PREFIX = "v1:"
    }

    /** Platform Base64 seam. */
    interface Base64Codec {
        fun encode(raw: ByteArray): String
        fun decode(encoded: String): ByteArray
    }
}
