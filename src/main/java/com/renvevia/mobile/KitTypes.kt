package com.renvevia.mobile

import androidx.compose.ui.graphics.Color

// Content-type tints shared by every kit: photo/video/notice (+ game). Identity
// colours, not palette roles.
object KitTypes {
    /**
     * Neither theme object redefines these, so they stay fixed on light and dark grounds.
     */
    val Photo = Color(0xFF2F6FB0)
    val Video = Color(0xFF0B7A75)
    val Notice = Color(0xFFA15C00)
    val Game = Color(0xFF6B3FA0)
}
