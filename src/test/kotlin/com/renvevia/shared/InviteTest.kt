/*
 * Checks that pairing and Guest Cast invites come back unchanged after encode then parse, and that
 * parse gives null for texts the test treats as malformed. Each round trip compares whole objects
 * by equality, so every field must survive, the optional fingerprint included.
 */
package com.renvevia.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The QR texts a screen shows for pairing and for Guest Cast. */
class InviteTest {
    private val fp = "ab".repeat(32)

    @Test
    fun pairInviteRoundTrips() {
        val invite = PairInvite("192.168.1.20", 8765, "123456", "Bar & Grill TV", fp)
        assertEquals(invite, PairInvite.parse(invite.encode()))
        // An IPv6 host and no fingerprint argument. The round trip must also hold when the host
        // itself contains colons and the fingerprint is left at its default.
        val v6 = PairInvite("fe80::1", 8766, "654321", "Lobby")
        assertEquals(v6, PairInvite.parse(v6.encode()))
    }

    @Test
    fun castInviteRoundTrips() {
        // The third value is 36 hex characters, and the same 64-character fingerprint is used as
        // in the pair invite.
        val invite = CastInvite("10.0.0.7", 8765, "c0ffee".repeat(6), "Patio screen", fp)
        assertEquals(invite, CastInvite.parse(invite.encode()))
    }

    @Test
    fun malformedInvitesGiveNull() {
        // Each text breaks one rule while the rest looks valid: a five-digit pin, a port above
        // 65535, a foreign scheme, a non-hex k value and a host with a space in it.
        assertNull(PairInvite.parse("ulloo-pair:1?a=10.0.0.1%3A8765&p=12345&n=TV"))
        assertNull(PairInvite.parse("ulloo-pair:1?a=10.0.0.1%3A99999&p=123456"))
        assertNull(PairInvite.parse("https://example.com/?a=10.0.0.1%3A8765&p=123456"))
        assertNull(CastInvite.parse("demo-cast:1?a=10.0.0.1%3A8765&k=not-hex"))
        assertNull(CastInvite.parse("demo-cast:1?a=bad%20host%3A8765&k=" + "a".repeat(32)))
        // A fingerprint of the wrong shape is dropped, the rest stands.
        assertNull(PairInvite.parse(PairInvite("10.0.0.1", 8765, "123456", "TV", "zz").encode())!!.fp)
    }
}
