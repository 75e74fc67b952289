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
    val brand = KitDaylight.brand
    val brandDeep = KitDaylight.brandDeep
    val brandSoft = KitDaylight.brandSoft
    val gold = KitDaylight.gold
    val ground = KitDaylight.ground
    val card = KitDaylight.card
    val line = KitDaylight.line
    val field = KitDaylight.field
    val ink = KitDaylight.ink
    val muted = KitDaylight.muted

    // Status surfaces.
    val warnBg = KitDaylight.warnSoft
    val warnLine = KitDaylight.warnLine
    val warnInk = KitDaylight.warn
    val good = KitDaylight.good
    val goodBg = KitDaylight.goodSoft

    // Failure ink.
    val danger = KitDaylight.danger
}
