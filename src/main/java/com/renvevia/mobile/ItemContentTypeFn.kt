package com.renvevia.mobile

/** Returns the content type of the item at an index. */
class ItemContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws; null items still reach contentType.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
