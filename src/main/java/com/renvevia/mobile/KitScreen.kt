package com.renvevia.mobile

import androidx.compose.ui.graphics.Color

// Screen: the dark, gold-led theme. Ground, card, field and line give depth,
// with ink tiers, Gold/Good/Danger/Warn statuses and Brand/Tonal actions.
object KitScreen {
    /**
     * Brand is a light mint here, so OnBrand takes the dark Ground value, the reverse of
     * Daylight's white.
     */
    val brand = Color(0xFF8FD1B4)
    /**
     * BrandDeep and OnBrandDeep equal Daylight's, so that pairing looks the same in both themes.
     */
    val brandDeep = Color(0xFF0F3D31)
    val brandSoft = Color(0xFF23362E)
    val gold = Color(0xFFE0B45C)
    val goldFill = Color(0xFFE0B45C)
    val ground = Color(0xFF0F1513)
    val card = Color(0xFF18211D)
    val line = Color(0xFF2A3631)
    val field = Color(0xFF5F6E67)
    val ink = Color(0xFFF2F0E8)
    val muted = Color(0xFFA3ADA7)
    val good = Color(0xFF7FD3A6)
    val goodSoft = Color(0xFF1D3428)
    val danger = Color(0xFFFF8A7A)
    val dangerSoft = Color(0xFF3A2220)
    /**
     * Warn equals Gold in this theme, so the two read alike.
     */
    val warn = Color(0xFFE0B45C)
    val warnSoft = Color(0xFF3A2F18)
    val warnLine = Color(0xFF6B5320)
    val tonal = Color(0xFF2E3833)
    val tonalInk = Color(0xFFD5DCD8)
    val onColor = Color(0xFFFFFFFF)
    val onBrand = Color(0xFF0F1513)
    val onDanger = Color(0xFF2A0F0B)
    val onGold = Color(0xFF1A1200) // dark on the bright gold
    val onBrandDeep = Color(0xFFF3EAD9)
    val shadow = Color(0xFF000000)
}
