/*
 * Suspends until controller state enters playback mode, then returns the first such state.
 */
package com.valbenex.app.lorvivan

import kotlinx.coroutines.flow.first

/** State-flow для ожидания playbackMode == true. */
class EnterPlaybackAwaitOk(private val controller: LorvivanDvrController) {
    suspend fun run(): LorvivanState = controller.state.first { it.playbackMode }
}
