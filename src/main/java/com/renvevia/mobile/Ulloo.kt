package com.renvevia.mobile

/**
 * The brand palette.  The values live in [KitDaylight]; this object is the
 * alias the screens read them through.
 */
object Ulloo {
    /**
     * Every colour here is read from KitDaylight, so editing a value there changes it on every
     * screen; this object holds none of its own.
     */
    val Brand = KitDaylight.Brand
    val BrandDeep = KitDaylight.BrandDeep
    val BrandSoft = KitDaylight.BrandSoft
    val Gold = KitDaylight.Gold
    val Ground = KitDaylight.Ground
    val Card = KitDaylight.Card
    val Line = KitDaylight.Line
    val Field = KitDaylight.Field
    val Ink = KitDaylight.Ink
    val Muted = KitDaylight.Muted

    // Status surfaces.
    val WarnBg = KitDaylight.WarnSoft
    val WarnLine = KitDaylight.WarnLine
    val WarnInk = KitDaylight.Warn
    val Good = KitDaylight.Good
    val GoodBg = KitDaylight.GoodSoft

    // Failure ink.
    val Danger = KitDaylight.Danger
}
