package com.valbenex.app.ui

import com.valbenex.app.track.TripInfo

/** Key of a trip list item: the trip id. */
internal object TripIdSelector : (TripInfo) -> Any {
    /**
     * The id is used as the list key, so ids must be unique within the list.
     */
    override fun invoke(trip: TripInfo): Any = trip.id
}
