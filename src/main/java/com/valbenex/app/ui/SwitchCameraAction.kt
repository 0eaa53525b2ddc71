package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

/**
 * Click handler that only forwards to switchCamera on the view model.
 */
private class SwitchCameraAction(
    private val cameraViewModel: CameraViewModel,
) : () -> Unit {
    override fun invoke() {
        cameraViewModel.switchCamera()
    }
}
