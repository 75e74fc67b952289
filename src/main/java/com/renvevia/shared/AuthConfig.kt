/*
 * Only signupMode is required; the business types default to an empty list, tvInstall to
 * TvInstall(), and browserPlayerUrl to null.
 */
package com.renvevia.shared

data class AuthConfig(
    val signupMode: String,
    val businessTypes: List<BusinessType> = emptyList(),
    val tvInstall: TvInstall = TvInstall(),
    val browserPlayerUrl: String? = null,
)
