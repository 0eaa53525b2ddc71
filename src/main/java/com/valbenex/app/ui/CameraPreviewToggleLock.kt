/*
 * Holds the camera view model and calls its toggleLock method on each invocation.
 */
package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

internal class CameraPreviewToggleLock(
    private val cameraViewModel: CameraViewModel,
) : () -> Unit {
    override fun invoke() {
        cameraViewModel.toggleLock()
    }
}
