package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse

internal class ItemsContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<DeviceResponse>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, else indexing throws.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
