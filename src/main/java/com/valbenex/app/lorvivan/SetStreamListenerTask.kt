package com.valbenex.app.lorvivan

/** Установка коллбека кадров для потока. */
internal class SetStreamListenerTask(private val controller: LorvivanDvrController) {
    fun run() {
        // Installs the callback with no listener check, unlike the frame-listener task.
        controller.installFrameCallback()
    }
}
