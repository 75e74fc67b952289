package com.renvevia.mobile

// Default content type for the lazy list items: none.
internal object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever it is.
     */
    override fun invoke(item: Any?): Any? = null
}
