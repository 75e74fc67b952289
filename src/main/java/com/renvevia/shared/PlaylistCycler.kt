/*
 * Keeps a cursor over a plan's items. `update` swaps in the items and resets the cursor only when
 * the version changes. `advance` and `previous` move the cursor around the list, wrapping at
 * either end, to the next item the caller's predicate accepts.
 */
package com.renvevia.shared

/** Walks a PlayPlan's items, skipping those the caller reports as not ready. */
class PlaylistCycler {
    var version: String? = null
        private set
    var items: List<PlayItem> = emptyList()
        private set
    /**
     * -1 means no current item, so `current` is null.
     */
    var index = -1
        private set

    val current: PlayItem? get() = items.getOrNull(index)

    fun update(plan: PlayPlan): Boolean {
        return if (plan.version != version) {
            version = plan.version; items = plan.items; index = -1; true
        } else { items = plan.items; false }
    }

    fun advance(isReady: (PlayItem) -> Boolean): PlayItem? = step(+1, isReady)
    fun previous(isReady: (PlayItem) -> Boolean): PlayItem? = step(-1, isReady)

    private fun step(dir: Int, isReady: (PlayItem) -> Boolean): PlayItem? {
        if (items.isEmpty()) { index = -1; return null }
        val n = items.size
        // Without a position, forward starts at -1 so item 0 is checked first, and backward starts
        // at 0 so the last item is checked first.
        val start = if (index < 0) { if (dir > 0) -1 else 0 } else index
        for (k in 1..n) {
            // Example: n=3, index=0, dir=-1, k=1 gives `floorMod(-1, 3)` = 2. At k=n the current
            // item itself is checked last.
            val i = Math.floorMod(start + dir * k, n)
            if (isReady(items[i])) { index = i; return items[i] }
        }
        // Every item was checked once and none was ready.
        index = -1; return null
    }
}
