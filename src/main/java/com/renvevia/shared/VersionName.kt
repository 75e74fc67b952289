/*
 * Decides whether a candidate version string outranks the current one by parsing both into numeric
 * release parts plus optional dot-split pre-release identifiers, then comparing them in order; if
 * either string fails to parse, the answer is false.
 */
package com.renvevia.shared

/** Comparison logic for the update check. */
object VersionName {

  /** true when [candidate] is newer than [current] (SemVer, pre-releases included). */
  fun isNewer(candidate: String, current: String): Boolean {
    // A prefix such as "v1.2" makes the first release part non-numeric, so parsing yields null and
    // the check returns false.
    val a = parse(candidate) ?: return false
    val b = parse(current) ?: return false
    return compare(a, b) > 0
  }

  private class Parsed(val release: List<Int>, val pre: List<String>?)

  private fun parse(name: String): Parsed? {
    /**
     * Build metadata is dropped, so "1.2.0+5" compares equal to "1.2.0".
     */
    val plain = name.trim().substringBefore('+') // SemVer build metadata
    val core = plain.substringBefore('-')
    val release =
      core.split('.').map { it.toIntOrNull() ?: return null }
        .ifEmpty { return null }
    /**
     * Only the first '-' splits: "1.0-rc-1" gives the single identifier "rc-1".
     */
    val pre = if (plain.contains('-')) plain.substringAfter('-').split('.') else null
    return Parsed(release, pre)
  }

  private fun compare(a: Parsed, b: Parsed): Int {
    val n = maxOf(a.release.size, b.release.size)
    for (i in 0 until n) {
      // Missing parts count as 0, so "1.2" equals "1.2.0".
      val diff = (a.release.getOrNull(i) ?: 0) - (b.release.getOrNull(i) ?: 0)
      if (diff != 0) return diff
    }
    val pa = a.pre
    val pb = b.pre
    // Without a pre-release, the regular release wins (1.2.0 > 1.2.0-beta).
    if (pa == null) return if (pb == null) 0 else 1
    if (pb == null) return -1
    val m = maxOf(pa.size, pb.size)
    for (i in 0 until m) {
      // A shorter identifier list ranks lower when all shared ones match: "alpha" < "alpha.1".
      val x = pa.getOrNull(i) ?: return -1
      val y = pb.getOrNull(i) ?: return 1
      val ix = x.toIntOrNull()
      val iy = y.toIntOrNull()
      // Text identifiers compare lexically, so "beta" > "alpha" and "rc" > "beta".
      val diff =
        when {
          ix != null && iy != null -> ix - iy // numeric identifiers
          ix != null -> -1 // numeric < alphanumeric
          iy != null -> 1
          else -> x.compareTo(y)
        }
      if (diff != 0) return diff
    }
    return 0
  }
}
