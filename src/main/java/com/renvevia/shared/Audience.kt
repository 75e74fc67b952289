/*
 * Pairs a whole-number peak with a fractional average audience value.
 */
package com.renvevia.shared

data class Audience(val peak: Int, val avg: Double)
