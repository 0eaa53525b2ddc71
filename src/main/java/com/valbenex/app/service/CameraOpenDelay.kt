package com.valbenex.app.service

import com.jiangdg.ausbc.MultiCameraClient

import kotlinx.coroutines.delay

/** After 2 s, opens the camera headless if it has not been opened in the meantime. */
internal suspend fun openHeadlessAfterDelay(
    camera: MultiCameraClient.ICamera,
    service: DvrForegroundService,
) {
    // Gives other paths two seconds to open the camera first.
    delay(2_000)
    if (!camera.isCameraOpened()) service.cameraController.openHeadless(camera)
}
