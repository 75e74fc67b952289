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

    // Each nonce with its request time, kept while that time is still inside the skew window.
    private val seen = HashMap<String, Long>()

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

        // Nonces are stored only after the signature passes, and dropped once their time is too old
        // to be accepted again.
        seen.values.removeAll { now() - it > 300_000L }
        if (seen.putIfAbsent(nonce, time) != null) return Result.Denied("replayed request")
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
