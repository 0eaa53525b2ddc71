package com.valbenex.app.ui

import androidx.compose.runtime.MutableState
import com.valbenex.app.track.TripInfo

/**
 * Ask to confirm deletion of a trip.
 */
internal class ConfirmDeleteAction(
    private val trip: TripInfo,
    private val confirmDelete: MutableState<TripInfo?>,
) : () -> Unit {
    override fun invoke() {
        // Deletion happens only after confirmation; this just stores the trip awaiting it.
        setConfirmDeleteTrip(confirmDelete, trip)
    }
}
