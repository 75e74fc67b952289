/*
 * Pairs each event part with the string resource id holding its label.
 */
package com.renvevia.mobile

import androidx.annotation.StringRes

enum class EventPart(@param:StringRes val label: Int) {
    Screens(R.string.event_tab_screens),
    Guests(R.string.event_tab_guests),
    Games(R.string.event_tab_games),
    More(R.string.event_tab_more),
}
