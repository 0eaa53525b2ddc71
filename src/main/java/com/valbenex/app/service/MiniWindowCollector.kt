/*
 * Turns each MiniWanted snapshot into a show or hide of the service's mini window, or does nothing
 * when the service has none.
 */
package com.valbenex.app.service

import kotlinx.coroutines.flow.FlowCollector

internal class MiniWindowCollector(private val service: DvrForegroundService) : FlowCollector<MiniWanted> {
    override suspend fun emit(w: MiniWanted) {
        val mw = service.miniWindow ?: return
        // Coming back to the foreground clears a user dismissal, so the window can reappear once
        // the app is in the background again.
        if (w.foreground) mw.dismissed = false
        // The window shows only when all five conditions hold; any other combination hides it.
        if (!w.foreground && w.connected && w.enabled && !mw.dismissed && mw.canShow()) {
            mw.show(w.flip, w.h264)
        } else {
            mw.hide()
        }
    }
}
