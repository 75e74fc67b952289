package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse

internal class ItemsContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<DeviceResponse>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items, else indexing throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
