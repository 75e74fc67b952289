/*
 * Checks SealedValues with an AES-GCM test cipher and the JDK's Base64. A sealed string carries
 * the v1: prefix and opens back to the original. An unprefixed string opens as itself but is
 * flagged for resealing. A sealed string with altered bytes opens to null.
 */
package com.renvevia.shared

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SealedValuesTest {
    /** AES-GCM with a fixed key and nonce, standing in for the platform's keystore cipher. */
    private val cipher = object : ValueCipher {
        private val key = SecretKeySpec(ByteArray(16) { it.toByte() }, "AES")
        private fun run(mode: Int, data: ByteArray) =
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, ByteArray(12))) }.doFinal(data)
        override fun encrypt(plain: ByteArray) = run(Cipher.ENCRYPT_MODE, plain)
        // The JDK's GCM doFinal throws when the tag doesn't verify rather than returning null. The
        // damaged-value test still expects open to give null.
        override fun decrypt(sealed: ByteArray): ByteArray? = run(Cipher.DECRYPT_MODE, sealed)
    }
    private val b64 = object : SealedValues.Base64Codec {
        override fun encode(raw: ByteArray) = java.util.Base64.getEncoder().encodeToString(raw)
        override fun decode(encoded: String): ByteArray = java.util.Base64.getDecoder().decode(encoded)
    }
    private val values = SealedValues(cipher, b64)

    @Test
    fun sealedValueOpensAgain() {
        // The check mark makes sure non-ASCII text survives the bytes-and-Base64 round trip.
        val sealed = values.seal("venue key ✓")
        assertTrue(sealed.startsWith("v1:"))
        // The part after the prefix must differ from the plain text, so seal must do more than add
        // the prefix.
        assertNotEquals("venue key ✓", sealed.removePrefix("v1:"))
        assertEquals("venue key ✓", values.open(sealed))
        assertFalse(values.needsReseal(sealed))
    }

    @Test
    fun legacyPlainValuePassesThrough() {
        // A value without the prefix opens unchanged, and needsReseal reports it.
        assertEquals("old-plain", values.open("old-plain"))
        assertTrue(values.needsReseal("old-plain"))
    }

    @Test
    fun damagedSealedValueOpensToNull() {
        val sealed = values.seal("secret")
        // Replacing the last four Base64 characters alters the final bytes of the sealed data. The
        // JDK places the GCM tag there, so the tag check fails.
        assertNull(values.open(sealed.dropLast(4) + "AAAA"))
    }
}
