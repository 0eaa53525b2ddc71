/*
 * Suspends until the state flow emits recording false, returning that state.
 */
package com.valbenex.app.lorvivan

import kotlinx.coroutines.flow.first

/** Ждёт сброса recording=0. */
internal class SetResolutionWait(private val controller: LorvivanDvrController) {
    suspend fun run(): LorvivanState = controller.state.first { !it.recording }
}
