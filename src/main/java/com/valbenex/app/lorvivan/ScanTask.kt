package com.valbenex.app.lorvivan

/** Запуск сканирования с параметрами по умолчанию. */
internal class ScanTask(private val controller: LorvivanDvrController) {
    /**
     * No scan parameters are passed; scanInternal picks its own defaults.
     */
    suspend fun run() {
        controller.scanInternal()
    }
}
