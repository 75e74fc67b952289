/*
 * Fixed accent colours for agenda entries: event, schedule, a fallback, and a none colour.
 */
package com.renvevia.mobile

import androidx.compose.ui.graphics.Color

/** The agenda accent colours. */
object KitAgenda {
  val event: Color = Color(0xFFC2185BL)
  val schedule: Color = Color(0xFF1565C0L)
  val fallback: Color = Color(0xFF6D7A86L)
  val none: Color = Color(0xFFBDBDBDL)
}
