package com.renvevia.mobile

// Default per-item selector for `items`: yields null for every item.
object NullItemKey : (Any) -> Nothing? {
    /**
     * The return type Nothing? allows null as the only result.
     */
    override fun invoke(item: Any): Nothing? = null
}
