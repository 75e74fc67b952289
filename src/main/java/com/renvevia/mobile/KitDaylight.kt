package com.renvevia.mobile

import androidx.compose.ui.graphics.Color

// Daylight: the light theme. A tinted near-white ground keeps cards separable,
// and Ink replaces pure black.
object KitDaylight {
    /**
     * Member names match KitScreen one for one, so a role added here has no dark counterpart until
     * it is added there too.
     */
    val brand = Color(0xFF17533F)
    val brandDeep = Color(0xFF0F3D31)
    val brandSoft = Color(0xFFE3EFE8)
    /**
     * Gold is darker than GoldFill here, while KitScreen uses one value for both.
     */
    val gold = Color(0xFF8F6312)
    val goldFill = Color(0xFFD7A94C)
    val ground = Color(0xFFF8F4EC)
    val card = Color(0xFFFFFFFF)
    val line = Color(0xFFE6DFD0)
    val field = Color(0xFF938A78)
    val ink = Color(0xFF18231F)
    val muted = Color(0xFF5B645F)
    val good = Color(0xFF1F7A47)
    val goodSoft = Color(0xFFE2F3E8)
    val danger = Color(0xFFB3261E)
    val dangerSoft = Color(0xFFFBE4E1)
    val warn = Color(0xFF8A6100)
    val warnSoft = Color(0xFFFFF3E2)
    val warnLine = Color(0xFFF1C27D)
    val tonal = Color(0xFFECE6DA)
    val tonalInk = Color(0xFF3D4A44)
    val onColor = Color(0xFFFFFFFF)
    val onBrand = Color(0xFFFFFFFF)
    val onDanger = Color(0xFFFFFFFF)
    val onGold = Color(0xFF1A1200) // dark on the bright gold
    val onBrandDeep = Color(0xFFF3EAD9)
    /**
     * Same value as Ink, not pure black.
     */
    val shadow = Color(0xFF18231F)
}
