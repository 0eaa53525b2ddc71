/*
 * Reacts to each ADAS settings value by attaching or detaching the camera frame listener,
 * resyncing auto-lock and closing the current trip when tracking is off.
 */
package com.valbenex.app.service

import com.valbenex.app.data.AdasSettings

import kotlinx.coroutines.flow.FlowCollector

internal class AdasSettingsCollector(private val service: DvrForegroundService) : FlowCollector<AdasSettings> {
    override suspend fun emit(s: AdasSettings) {
        // Passing null detaches frame delivery, so the ADAS engine gets frames only while the
        // settings need them.
        service.lorvivan.setFrameListener(if (s.needsFrames) FrameListener(service.adas) else null)
        service.autoLock.sync()
        if (!s.track) service.tracks.closeTrip()
    }
}
