/*
 * Zero-argument callback that forwards each call to the captured view model's refreshSpeedCamDb.
 */
package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

internal class SettingsRefreshSpeedCamDb(private val cameraViewModel: CameraViewModel) : () -> Unit {
    override fun invoke() {
        cameraViewModel.refreshSpeedCamDb()
    }
}
