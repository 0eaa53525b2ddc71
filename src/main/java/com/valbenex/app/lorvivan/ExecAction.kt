/*
 * Runs a protocol action once the controller is ready, then emits either the success message and
 * voice prompt or the failure message.
 */
package com.valbenex.app.lorvivan

import com.valbenex.app.voice.VoicePrompt

/** Сценарий: выполняет действие с протоколом и сообщает результат. */
class ExecAction(
    private val controller: LorvivanDvrController,
    private val action: (DvrProtocol) -> Boolean,
    private val okMessage: String?,
    private val prompt: VoicePrompt?,
    private val failMessage: String,
) {
    fun run() {
        // If ready() gives null, the action is skipped and no result message follows.
        val p = controller.ready() ?: return
        if (action(p)) {
            okMessage?.let { controller._events.tryEmit(it) }
            prompt?.let { controller._voice.tryEmit(it) }
        } else controller._events.tryEmit(failMessage)
    }
}
