package com.renvevia.mobile

import androidx.compose.ui.graphics.Color

// Daylight: the light theme. A tinted near-white ground keeps cards separable,
// and Ink replaces pure black.
object KitDaylight {
    /**
     * Member names match KitScreen one for one, so a role added here has no dark counterpart until
     * it is added there too.
     */
    val Brand = Color(0xFF17533F)
    val BrandDeep = Color(0xFF0F3D31)
    val BrandSoft = Color(0xFFE3EFE8)
    /**
     * Gold is darker than GoldFill here, while KitScreen uses one value for both.
     */
    val Gold = Color(0xFF8F6312)
    val GoldFill = Color(0xFFD7A94C)
    val Ground = Color(0xFFF8F4EC)
    val Card = Color(0xFFFFFFFF)
    val Line = Color(0xFFE6DFD0)
    val Field = Color(0xFF938A78)
    val Ink = Color(0xFF18231F)
    val Muted = Color(0xFF5B645F)
    val Good = Color(0xFF1F7A47)
    val GoodSoft = Color(0xFFE2F3E8)
    val Danger = Color(0xFFB3261E)
    val DangerSoft = Color(0xFFFBE4E1)
    val Warn = Color(0xFF8A6100)
    val WarnSoft = Color(0xFFFFF3E2)
    val WarnLine = Color(0xFFF1C27D)
    val Tonal = Color(0xFFECE6DA)
    val TonalInk = Color(0xFF3D4A44)
    val OnColor = Color(0xFFFFFFFF)
    val OnBrand = Color(0xFFFFFFFF)
    val OnDanger = Color(0xFFFFFFFF)
    val OnGold = Color(0xFF1A1200) // dark on the bright gold
    val OnBrandDeep = Color(0xFFF3EAD9)
    /**
     * Same value as Ink, not pure black.
     */
    val Shadow = Color(0xFF18231F)
}
