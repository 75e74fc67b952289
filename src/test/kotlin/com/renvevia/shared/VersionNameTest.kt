/*
 * Pins the ordering isNewer applies. A release beats its own pre-releases, and numeric tag parts
 * compare as numbers (10 after 9). Alphanumeric parts beat numeric ones, and a longer tag beats
 * its prefix. Build metadata after + is ignored, a two-part version still compares, and garbage is
 * not newer.
 */
package com.renvevia.shared

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionNameTest {
    @Test
    fun preReleaseTagsOrder() {
        assertTrue(VersionName.isNewer("0.13.0", "0.13.0-beta.34"))
        assertFalse(VersionName.isNewer("0.13.0-beta.34", "0.13.0"))
        assertTrue(VersionName.isNewer("0.13.0-beta.40", "0.13.0-beta.34"))
        assertTrue(VersionName.isNewer("0.13.0-beta.10", "0.13.0-beta.9"))
        assertTrue(VersionName.isNewer("1.0.0-beta", "1.0.0-alpha"))
        assertTrue(VersionName.isNewer("1.0.0-alpha", "1.0.0-1"))
        assertTrue(VersionName.isNewer("1.0.0-beta.1", "1.0.0-beta"))
        assertFalse(VersionName.isNewer("0.13.0-beta.34+41", "0.13.0-beta.34+40"))
        assertTrue(VersionName.isNewer("0.14", "0.13.9"))
        assertFalse(VersionName.isNewer("garbage", "0.1.0"))
    }
}
