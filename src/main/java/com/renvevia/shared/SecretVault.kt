package com.renvevia.shared

/** Sealed-at-rest secret storage, behind a seam so the storage backend is swappable. */
interface SecretVault {
    /** Reveal the secret named [name], or null when none is kept. */
    fun get(name: String): String?

    /** Seal [value] at rest under [name]; null removes it. */
    fun put(name: String, value: String?)
}
