/*
 * Suspending loader that returns the result of the camera view model's copiedNames call.
 */
package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

internal class CopiedNamesLoader(private val cameraViewModel: CameraViewModel) {
        suspend operator fun invoke() = cameraViewModel.copiedNames()
    }
