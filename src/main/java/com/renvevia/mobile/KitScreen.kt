package com.renvevia.mobile

import androidx.compose.ui.graphics.Color

// Screen: the dark, gold-led theme. Ground, card, field and line give depth,
// with ink tiers, Gold/Good/Danger/Warn statuses and Brand/Tonal actions.
object KitScreen {
    /**
     * Brand is a light mint here, so OnBrand takes the dark Ground value, the reverse of
     * Daylight's white.
     */
    val Brand = Color(0xFF8FD1B4)
    /**
     * BrandDeep and OnBrandDeep equal Daylight's, so that pairing looks the same in both themes.
     */
    val BrandDeep = Color(0xFF0F3D31)
    val BrandSoft = Color(0xFF23362E)
    val Gold = Color(0xFFE0B45C)
    val GoldFill = Color(0xFFE0B45C)
    val Ground = Color(0xFF0F1513)
    val Card = Color(0xFF18211D)
    val Line = Color(0xFF2A3631)
    val Field = Color(0xFF5F6E67)
    val Ink = Color(0xFFF2F0E8)
    val Muted = Color(0xFFA3ADA7)
    val Good = Color(0xFF7FD3A6)
    val GoodSoft = Color(0xFF1D3428)
    val Danger = Color(0xFFFF8A7A)
    val DangerSoft = Color(0xFF3A2220)
    /**
     * Warn equals Gold in this theme, so the two read alike.
     */
    val Warn = Color(0xFFE0B45C)
    val WarnSoft = Color(0xFF3A2F18)
    val WarnLine = Color(0xFF6B5320)
    val Tonal = Color(0xFF2E3833)
    val TonalInk = Color(0xFFD5DCD8)
    val OnColor = Color(0xFFFFFFFF)
    val OnBrand = Color(0xFF0F1513)
    val OnDanger = Color(0xFF2A0F0B)
    val OnGold = Color(0xFF1A1200) // dark on the bright gold
    val OnBrandDeep = Color(0xFFF3EAD9)
    val Shadow = Color(0xFF000000)
}
