package com.valbenex.app.lorvivan

import kotlinx.coroutines.delay

/** Сценарий: через секунду отключиться и пересканировать. */
class EventCallbackRescan(private val controller: LorvivanDvrController) {
    suspend fun run() {
        // The one-second pause runs before disconnecting; the rescan starts only after the
        // disconnect returns.
        delay(1000)
        controller.disconnectInternal()
        controller.scanInternal()
    }
}
