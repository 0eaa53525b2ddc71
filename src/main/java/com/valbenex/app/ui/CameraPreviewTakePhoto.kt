/*
 * Holds the camera view model and calls its takePhoto method on each invocation.
 */
package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

internal class CameraPreviewTakePhoto(
    private val cameraViewModel: CameraViewModel,
) : () -> Unit {
    override fun invoke() {
        cameraViewModel.takePhoto()
    }
}
