/*
 * Applies each new DVR settings value to the service and the camera controller. It reapplies
 * mirroring or preview size to every camera only when those fields differ from the previous
 * settings.
 */
package com.valbenex.app.service

import com.valbenex.app.data.DvrSettings

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsCollector(private val service: DvrForegroundService) : FlowCollector<DvrSettings> {
    override suspend fun emit(s: DvrSettings) {
        // The old value must be read before it is replaced, because the checks below compare
        // against it.
        val old = service.currentSettings
        service.currentSettings = s
        service.cameraController.settings = s

        // A change on either mirror axis reapplies both axes, since applyRotation takes them
        // together.
        if (old.mirrorHorizontal != s.mirrorHorizontal || old.mirrorVertical != s.mirrorVertical) {
            service.cameraController.getCameras().forEach { cam ->
                service.cameraController.applyRotation(cam, s.mirrorHorizontal, s.mirrorVertical)
            }
        }
        if (old.previewWidth != s.previewWidth || old.previewHeight != s.previewHeight) {
            service.cameraController.getCameras().forEach { cam ->
                service.cameraController.applyResolution(cam, s.previewWidth, s.previewHeight)
            }
        }
    }
}
