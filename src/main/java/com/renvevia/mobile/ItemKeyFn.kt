package com.renvevia.mobile

/** Returns the key of the item at an index. */
class ItemKeyFn(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside the list throws, e.g. index 3 of three items.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
