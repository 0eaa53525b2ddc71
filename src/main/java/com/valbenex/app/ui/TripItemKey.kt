package com.valbenex.app.ui

import com.valbenex.app.track.TripInfo

/** Per-index key of the trip list items. */
class TripItemKey(
    private val key: (TripInfo) -> Any,
    private val items: List<TripInfo>,
) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
