package com.renvevia.mobile

import androidx.compose.ui.graphics.Color

/** The agenda accent colours. */
object KitAgenda {
  /**
   * Hex literals are ARGB; the leading FF makes each colour fully opaque.
   */
  val Event: Color = Color(0xFFC2185BL)
  val Schedule: Color = Color(0xFF1565C0L)
  val Fallback: Color = Color(0xFF6D7A86L)
  val None: Color = Color(0xFFBDBDBDL)
}
