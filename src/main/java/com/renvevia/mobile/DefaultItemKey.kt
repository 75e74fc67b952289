package com.renvevia.mobile

/** Returns null for any item. */
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Every item, null included, maps to the same null key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
