/*
 * Click handler that forwards each call to toggleBothCameras on the view model.
 */
package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

private class ToggleBothCamerasAction(
    private val cameraViewModel: CameraViewModel,
) : () -> Unit {
    override fun invoke() {
        cameraViewModel.toggleBothCameras()
    }
}
