/*
 * A non-null listener gets the frame callback installed; a null listener only switches ADAS upload
 * off.
 */
package com.valbenex.app.lorvivan

/** Установка коллбека кадров; без слушателя выгрузка ADAS выключается. */
internal class SetFrameListenerTask(
    private val listener: ((ByteArray) -> Unit)?,
    private val controller: LorvivanDvrController,
) {
    fun run() {
        if (listener != null) {
            controller.installFrameCallback()
            if (controller.initialized && controller._state.value.family?.isFvsm == true) {
                // runCatching swallows any setLibVal failure, so the callback stays installed.
                runCatching { controller.uvc.setLibVal(2, 640, 360) }
            }
        } else {
            controller.setUploadAdas(false)
        }
    }
}
