/*
 * Defines the five workspace tabs, each pairing a string resource id used as its label with a
 * vector icon.
 */
package com.renvevia.mobile

import androidx.compose.ui.graphics.vector.ImageVector

/** The five workspace tabs. */
enum class Tab(val label: Int, val icon: ImageVector) {
    Home(R.string.tab_home, UIcons.home),
    Screens(R.string.tab_screens, UIcons.tv),
    Content(R.string.tab_content, UIcons.layers),
    Events(R.string.tab_events, UIcons.calendar),
    Settings(R.string.tab_settings, UIcons.tune),
}
