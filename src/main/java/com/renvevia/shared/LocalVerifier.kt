package com.renvevia.shared

import kotlin.math.abs

/**
 * Verifies signed requests on the display-local webroot: an allowed clock skew, a
 * required signature against any of the non-blank keys, and a replay cache keyed by nonce.
 */
class LocalVerifier(
    private val keys: () -> List<String>,
    private val now: () -> Long,
) {
    sealed interface Result {
        data class Ok(val by: String, val bodySha: String, val key: String = "") : Result
        data class Denied(val reason: String) : Result
    }

    // Ordered, so eviction drops the oldest.
    private val seen = LinkedHashSet<String>()

    @Synchronized
    fun check(method: String, path: String, headers: Map<String, String>): Result {
        // Header names are looked up in lower case, so the caller must pass a map with lowercased
        // keys.
        val time = headers["X-Ulloo-Time".lowercase()]?.toLongOrNull()
            ?: return Result.Denied("missing time")
        val nonce = headers["X-Ulloo-Nonce".lowercase()]?.takeIf { it.length in 8..64 }
            ?: return Result.Denied("missing nonce")
        val sig = headers["X-Ulloo-Sig".lowercase()]
            ?: return Result.Denied("missing signature")
        val bodySha = headers["X-Ulloo-Body-Sha256".lowercase()]?.takeIf { it.length == 64 }
            ?: return Result.Denied("missing body hash")

        // Both now() and the time header are in milliseconds, so 300_000 allows five minutes of
        // skew either way.
        if (abs(now() - time) > 300_000L) {
            return Result.Denied("clock differs by more than 5 minutes")
        }
        // Blank keys are skipped, a signature call that throws counts as a mismatch, and the first
        // matching key is returned.
        val key = keys().filter { it.isNotBlank() }.firstOrNull { key ->
            runCatching {
                val expected = LocalProtocol.signature(key, method, path, time, nonce, bodySha)
                constantTimeEquals(expected, sig.lowercase())
            }.getOrDefault(false)
        } ?: return Result.Denied("bad signature")

        // Nonces are stored only after the signature passes, and only the 500 newest are kept.
        if (!seen.add(nonce)) return Result.Denied("replayed request")
        while (seen.size > 500) seen.remove(seen.first())
        return Result.Ok(headers["X-Ulloo-By".lowercase()].orEmpty().take(120), bodySha, key)
    }

    // Compares every character so the time taken does not reveal where the strings differ.
    private fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) {
            diff = diff or (a[i].code xor b[i].code)
        }
        return diff == 0
    }
}
