/*
 * Holds the camera view model and calls its restartApp method on each invocation.
 */
package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

internal class CameraPreviewRestart(
    private val cameraViewModel: CameraViewModel,
) : () -> Unit {
    override fun invoke() {
        cameraViewModel.restartApp()
    }
}
