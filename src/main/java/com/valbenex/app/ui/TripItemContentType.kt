package com.valbenex.app.ui

import com.valbenex.app.track.TripInfo

/** Per-index content type of the trip list items. */
class TripItemContentType(
    private val contentType: (TripInfo) -> Any?,
    private val items: List<TripInfo>,
) : (Int) -> Any? {
    /**
     * Like the key, looks up items by index, which must be within range.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
