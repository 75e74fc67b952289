/*
 * Holds an optional city, region, country and coordinates; every field defaults to null, so any
 * subset may be given.
 */
package com.renvevia.shared

data class ApproxLocation(
    val city: String? = null,
    val region: String? = null,
    val country: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
)
