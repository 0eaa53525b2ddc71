package com.valbenex.app.lorvivan

import kotlinx.coroutines.flow.first

/** Ждёт, пока реальное состояние H/W бита не станет [want]. */
internal class SetHwBitWait(
    private val controller: LorvivanDvrController,
    private val want: Boolean,
    private val horizontal: Boolean,
) {
    /**
     * Completes on the first state whose actual bit for the chosen axis equals want.
     */
    suspend fun run(): LorvivanState =
        controller.state.first { controller.actualHwBit(horizontal, it) == want }
}
