package com.renvevia.mobile

/** Maps a list index to the content type of the item at that index. */
internal fun scopeBarContentTypeLookup(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index -> contentType(items[index]) }
