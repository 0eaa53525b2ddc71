package com.valbenex.app.ui

import com.valbenex.app.track.TripInfo
import com.valbenex.app.viewmodel.CameraViewModel

/**
 * Select a trip in the view model and open the map screen.
 */
internal class OpenTripOnMapAction(
    private val cameraViewModel: CameraViewModel,
    private val trip: TripInfo,
    private val onOpenMap: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The trip is selected before navigating so the map screen opens with this trip already
        // set.
        cameraViewModel.selectedTrip = trip
        onOpenMap()
    }
}
