/*
 * Holds the camera view model and calls its reconnect method on each invocation.
 */
package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

internal class CameraPreviewReconnect(
    private val cameraViewModel: CameraViewModel,
) : () -> Unit {
    override fun invoke() {
        cameraViewModel.reconnect()
    }
}
