/*
 * Click handler that forwards each call to togglePreviewMode on the view model.
 */
package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

private class TogglePreviewModeAction(
    private val cameraViewModel: CameraViewModel,
) : () -> Unit {
    override fun invoke() {
        cameraViewModel.togglePreviewMode()
    }
}
