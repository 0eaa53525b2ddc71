package com.valbenex.app.lorvivan

import kotlinx.coroutines.flow.first

/** Ждёт состояния, в котором оно уже получено и SD-карта снова видна. */
internal class FormatCardBack(private val controller: LorvivanDvrController) {
    /**
     * Suspends until a state has both hasState and sdCard set; if the flow already holds such a
     * state, it returns at once.
     */
    suspend fun run(): LorvivanState = controller.state.first { it.hasState && it.sdCard }
}
