/*
 * Suspends until controller state has a non-negative file count, then returns that state snapshot.
 */
package com.valbenex.app.lorvivan

import kotlinx.coroutines.flow.first

/** State-flow для ожидания списка файлов. */
class EnterPlaybackAwaitFiles(private val controller: LorvivanDvrController) {
    suspend fun run(): LorvivanState = controller.state.first { it.fileCount >= 0 }
}
