/*
 * A fixed list of six answer colours; callers that pick a colour by index rely on this order.
 */
package com.renvevia.mobile

import androidx.compose.ui.graphics.Color

/** The six answer colours, in order. */
object KitAnswers {
  val colors: List<Color> =
      listOf(
          Color(0xFFFF6B6BL),
          Color(0xFF4ECDC4L),
          Color(0xFFFFD166L),
          Color(0xFF6C8CFFL),
          Color(0xFFB57BFFL),
          Color(0xFF7BD389L),
      )
}
