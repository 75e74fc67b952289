package com.renvevia.mobile

// Maps a position in `items` to the key of the item at that position.
class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside `items` makes List.get throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
