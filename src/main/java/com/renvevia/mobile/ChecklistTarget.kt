package com.renvevia.mobile

/** Where a checklist step points its Open button. */
enum class ChecklistTarget { Pair, Library, Playlists, Schedule, Team }
