/*
 * Holds the camera view model and calls its toggleMic method on each invocation.
 */
package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

internal class CameraPreviewToggleMic(
    private val cameraViewModel: CameraViewModel,
) : () -> Unit {
    override fun invoke() {
        cameraViewModel.toggleMic()
    }
}
