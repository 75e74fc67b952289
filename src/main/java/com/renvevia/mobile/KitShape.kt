package com.renvevia.mobile

import androidx.compose.ui.unit.dp

// Shape: the kit's corner radii.
object KitShape {
    val Card = 16.dp
    val Input = 12.dp
    /**
     * Radii run Thumb 8, Input 12, Card 16, Dialog 24.
     */
    val Dialog = 24.dp
    val Thumb = 8.dp
}
