/*
 * Suspending loader that returns whatever the camera view model's copyTargets call yields.
 */
package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

internal class CopyTargetsLoader(private val cameraViewModel: CameraViewModel) {
        suspend operator fun invoke() = cameraViewModel.copyTargets()
    }
