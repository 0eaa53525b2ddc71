package com.valbenex.app.lorvivan

import android.util.Log

/**
 * Выставляет отзеркаливание на АППАРАТНОМ регистраторе через его разовые
 * команды (отражает и изображение на экране, и сам записываемый файл).
 * Горизонталь и вертикаль выставляются двумя командами подряд.
 */
class ApplyHwOrientation(
    private val controller: LorvivanDvrController,
    private val channel: Int,
    private val mirror: Boolean,
    private val flip: Boolean,
    private val announce: Boolean,
) {
    /** true = применено; false = не применено или неприменимо для этой камеры;
     *  null = нельзя сейчас (нет связи/состояние не прочитано). */
    suspend fun run(): Boolean? {
        // Without a protocol there is no link to the recorder, so the answer is "not now" (null)
        // rather than "not applicable".
        val protocol = controller.protocol ?: return null
        if (!protocol.supportsHwFlip) return false
        val s = controller._state.value
        // Only camera 1 gets hardware mirroring; any other channel reports false so the caller
        // falls back to screen-only mirroring.
        if (channel != 1) return false
        if (!controller.initialized || !s.commandsReady || !s.hasState || s.playbackMode) return null
        if (s.dvrMirror == null) return false // состояние отзеркаливания на регистраторе неизвестно
        // The vertical bit is sent only if the horizontal one succeeded; a failed first command
        // leaves flip untouched and yields false.
        val ok = controller.setHwBit(protocol, horizontal = true, on = mirror) &&
            controller.setHwBit(protocol, horizontal = false, on = flip)
        Log.i("ValbeNex-Dvr", "Отзеркаливание на регистраторе (камера $channel): по горизонтали=$mirror, по вертикали=$flip -> $ok")
        if (announce) {
            // tryEmit never suspends; if the event buffer is full the message is dropped.
            controller._events.tryEmit(
                if (ok) "Отражено на экране и в записи"
                else "Регистратор не отражает запись — отражено только изображение на экране",
            )
        }
        return ok
    }
}
