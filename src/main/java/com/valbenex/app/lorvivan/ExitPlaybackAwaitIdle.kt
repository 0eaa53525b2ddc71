package com.valbenex.app.lorvivan

import kotlinx.coroutines.flow.first

/** State-flow для ожидания выхода из плейбэка (playbackMode == false). */
class ExitPlaybackAwaitIdle(private val controller: LorvivanDvrController) {
    /**
     * Returns at once if the recorder is not in playback mode.
     */
    suspend fun run(): LorvivanState = controller.state.first { !it.playbackMode }
}
