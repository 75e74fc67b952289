package com.renvevia.mobile

import androidx.compose.ui.graphics.Color

/** Shared design-kit colours. */
object Kit {
  /**
   * Forwards to KitDaylight, so changing those values changes these.
   */
  val Tonal: Color = KitDaylight.Tonal
  val TonalInk: Color = KitDaylight.TonalInk
  val DangerSoft: Color = KitDaylight.DangerSoft

  /**
   * Media-type colours come from KitTypes.
   */
  val Photo: Color = KitTypes.Photo
  val Video: Color = KitTypes.Video
  val Notice: Color = KitTypes.Notice
  val Game: Color = KitTypes.Game
}
