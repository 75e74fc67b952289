package com.renvevia.mobile

import androidx.compose.ui.unit.dp

// Shape: the kit's corner radii.
object KitShape {
    val card = 16.dp
    val input = 12.dp
    /**
     * Radii run Thumb 8, Input 12, Card 16, Dialog 24.
     */
    val dialog = 24.dp
    val thumb = 8.dp
}
