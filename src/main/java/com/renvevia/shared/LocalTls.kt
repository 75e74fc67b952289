/*
 * Builds the TLS pieces for the local link. A screen makes an Identity once: a new EC key and a
 * self-signed certificate, held in an in-memory PKCS12 store that is locked with a random
 * password. The screen serves with serverContext, and its fingerprint is what phones pin. A phone
 * passes a PinningTrustManager, holding the expected fingerprint or null, to clientContext. After
 * the handshake it reads seen and mismatch to learn which certificate was offered and whether it
 * differed. Client certificates are refused in every case.
 */
package com.renvevia.shared

import java.math.BigInteger
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * TLS on the venue's LAN. A screen serves under a self-signed [Identity]; a phone trusts it by the
 * SHA-256 fingerprint of its certificate ([PinningTrustManager]), never by a CA or a host name.
 */
object LocalTls {

    /** A screen's key and self-signed certificate. */
    class Identity(private val keyStore: KeyStore, private val password: CharArray) {
        /**
         * Read from the store on each use; the cast holds because create stores an X.509
         * certificate under ALIAS.
         */
        private val certificate get() = keyStore.getCertificate(ALIAS) as X509Certificate

        /** Lowercase hex SHA-256 of the certificate, what phones pin. */
        val fingerprint: String get() = fingerprintOf(certificate)

        fun serverContext(): SSLContext {
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(keyStore, password)
            // Trust managers are null, since this side checks no client certificates.
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, SecureRandom()) }
        }

        companion object {
            private const val ALIAS = "local"

            /** A new EC P-256 key with a ten-year self-signed certificate named [name]. */
            fun create(name: String): Identity {
                // For EC, a size of 256 picks the P-256 curve.
                val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
                val now = System.currentTimeMillis()
                // Characters that carry meaning in an X.500 name are replaced by spaces, so a name
                // can't add attributes or break parsing. For example, "Bar, Main" becomes "CN=Bar
                // Main".
                val subject = X500Name("CN=" + name.replace(Regex("[,=+<>#;\"\\\\]"), " "))
                // Subject and issuer are the same name, which makes the certificate self-signed.
                // Validity starts a day back, so a client clock up to a day behind still accepts
                // it, and the serial is a random 64-bit number.
                val holder = JcaX509v3CertificateBuilder(
                    subject, BigInteger(64, SecureRandom()), Date(now - 86_400_000L),
                    Date(now + 3650L * 86_400_000L), subject, pair.public,
                ).build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
                val cert = JcaX509CertificateConverter().getCertificate(holder)
                // The password only locks the in-memory store; Identity keeps it to unlock the key
                // in serverContext.
                val password = LocalProtocol.randomHex(16).toCharArray()
                val store = KeyStore.getInstance("PKCS12").apply {
                    load(null, null)
                    setKeyEntry(ALIAS, pair.private, password, arrayOf(cert))
                }
                return Identity(store, password)
            }
        }
    }

    /**
     * Accepts the server certificate whose fingerprint is [expected], or any certificate when it
     * is null. Records what it [seen], and whether it was a [mismatch].
     */
    class PinningTrustManager(private val expected: String?) : X509ExtendedTrustManager() {
        /**
         * Both fields are volatile because the handshake thread writes them and the caller reads
         * them afterwards.
         */
        @Volatile var seen: String? = null
            private set
        @Volatile var mismatch: Boolean = false
            private set

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // An empty or missing chain is rejected before any fingerprint is taken.
            val leaf = chain?.firstOrNull() ?: throw CertificateException("no certificate")
            val fp = fingerprintOf(leaf)
            // Set before the comparison, so a rejected certificate's fingerprint can still be
            // read.
            seen = fp
            // The comparison ignores case: fingerprintOf gives lowercase hex, but the pinned value
            // may not be lowercase.
            if (expected != null && !expected.equals(fp, ignoreCase = true)) {
                mismatch = true
                throw CertificateException("certificate fingerprint differs from the pinned one")
            }
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) =
            checkServerTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) =
            checkServerTrusted(chain, authType)

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            throw CertificateException("client certificates are not used")

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) =
            checkClientTrusted(chain, authType)

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) =
            checkClientTrusted(chain, authType)

        /**
         * Empty, since trust here comes from the pin and not from any issuer.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /**
     * No key managers are given, so the phone presents no certificate of its own.
     */
    fun clientContext(tm: PinningTrustManager): SSLContext =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), SecureRandom()) }

    /**
     * The fingerprint covers the DER encoding of the whole certificate.
     */
    private fun fingerprintOf(cert: X509Certificate): String = LocalProtocol.sha256Hex(cert.encoded)
}
