package com.renvevia.mobile

/** Maps a list index to the key of the item at that index. */
internal fun scopeBarKeyLookup(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index -> key(items[index]) }
