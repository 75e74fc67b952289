package com.renvevia.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the data one screen renders from, its error, and a generation counter
 * that [reload] bumps to request a fresh fetch.
 */
class Loader<T> {
    var data by mutableStateOf<T?>(null)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    /**
     * Only increases, through reload. A change in value is the fetch request; the number itself
     * means nothing.
     */
    internal var generation by mutableIntStateOf(0)

    /** Fetch again. */
    fun reload() { generation++ }

    /** Show [value] as loaded, as a call that returns the new state does. */
    fun set(value: T) { data = value; error = null }
}
