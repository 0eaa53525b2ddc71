package com.valbenex.app.lorvivan

import android.content.Context
import android.util.Log
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.util.AppRestarter
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LorvivanDvrController(private val context: Context) {

    /** Транспорт команд к регистратору через нативный UVC. */
    val transport: DvrTransport = object : DvrTransport {
        override fun send(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray, length: Int): Int {
            if (!initialized) return -1
            // In file mode commands go through the descriptor of the opened file. Otherwise fd 0
            // is passed to the native side.
            val fd = if (fileMode) cmdFd else 0
            // A missing descriptor in file mode returns -1 without calling into native code.
            if (fileMode && fd <= 0) return -1
            val result = try {
                uvc.nativeSendCmd(fd, requestType, request, value, index, length, data)
            } catch (e: Throwable) {
                Log.e("ValbeNex-Dvr", "nativeSendCmd($request) упал", e)
                -1
            }
            // Во время копирования успешные команды чтения не логируем.
            if (!copying || (requestType != 194 || request != 82) && (requestType != -1 || request != 40) || result <= 0) {
                // Skipped only while copying, for a successful read command (194/82 or -1/40).
                // Results of zero or less are always logged.
                Log.i("ValbeNex-Dvr", "Команда type=$requestType req=$request value=$value index=$index len=$length -> $result")
            }
            return result
        }

        override fun readFileList(buffer: ByteArray): Int {
            var result = -1
            try {
                if (!fileMode || cmdFd > 0) {
                    // The same descriptor rule as in send; with no descriptor in file mode, -1 is
                    // returned.
                    result = uvc.nativeGetFile(if (fileMode) cmdFd else 0, buffer, buffer.size)
                }
            } catch (e: Throwable) {
                Log.e("ValbeNex-Dvr", "nativeGetFile упал", e)
            }
            return result
        }
    }

    /**
     * Авто-переключение варианта прошивки: включает вариант для нового формата
     * прошивки, или, уже стоя на нём, возвращается обратно на старый, после чего
     * перезапускает приложение.
     */
    private fun switchFvsmVariant(reason: String) {
        if (AppPrefs.get(context).fvsmAltForNewerFirmware) {
            Log.w("ValbeNex-Dvr", "Поток не запущен ($reason) — пробуем вернуться на прошивку с другим размером: переключаем вариант и перезапускаемся")
            AppPrefs.get(context).setFvsmAltForNewerFirmware(false) // true -> false
        } else {
            Log.w("ValbeNex-Dvr", "Поток не запущен ($reason) — пробуем переключиться на прошивку с другим размером: переключаем вариант и перезапускаемся")
            AppPrefs.get(context).setFvsmAltForNewerFirmware(true)
        }
        // Clear the auto-switch flag so the new variant gets a fresh check after the restart.
        AppPrefs.get(context).setFvsmAutoSwitched(false)
        TurboReset.reset()
        // Небольшая пауза перед перезапуском приложения.
        scope.launch {
            delay(1500)
            AppRestarter.restart(context)
        }
    }

    /** Проверка через 8 с после старта: кадры ли поехали на текущем варианте. */
    private fun checkStateAfterStart() {
        scope.launch {
            delay(8_000)
            // A disconnect during the 8 s wait is not treated as a firmware mismatch, so the
            // variant is left unchanged.
            if (!initialized) return@launch
            if (_state.value.hasState) {
                AppPrefs.get(context).setFvsmAutoSwitched(false)
            } else {
                switchFvsmVariant("нет ответа от регистратора")
            }
        }
    }

    /**
     * Watchdog для файлового режима: если через 8 с кадры состояния не пришли —
     * отключаемся и сканируем заново. Не больше 3 попыток подряд; [fileRetries]
     * сбрасывается по приходу состояния.
     */
    private fun fileModeWatchdog() {
        scope.launch {
            delay(8_000)
            if (!initialized || !fileMode) return@launch
            if (_state.value.hasState) {
                fileRetries = 0
                return@launch
            }
            // After three failed reconnects the watchdog stops. The counter is reset only when
            // state frames arrive.
            if (fileRetries >= 3) return@launch
            fileRetries++
            Log.w("ValbeNex-Dvr", "Файловый режим: нет кадров состояния — переподключение №$fileRetries")
            // Disconnect before rescanning so that scanInternal starts from a closed connection.
            disconnectInternal()
            delay(1500)
            scanInternal(false)
        }
    }

    /** Раз в 30 минут синхронизируем время регистратора, пока подключены. */
    private fun periodicTimeSync() {
        scope.launch {
            while (true) {
                // 1_800_000 ms = 30 min.
                delay(1_800_000)
                // The sync is skipped while disconnected, but the loop keeps running until the
                // scope is cancelled.
                if (initialized) syncTimeInternal(true)
            }
        }
    }

    /** Раз в 15 с пишем в лог счётчики потока, если они изменились. */
    private fun streamStatsLogger() {
        scope.launch {
            var last = ""
            // Checked only after each 15 s delay, so logging ends at most one period after
            // disconnecting.
            while (initialized) {
                delay(15_000)
                val stats = "H.264=$h264Frames звук=$audioFrames YUV=$framesReceived последний=$lastFrameBytes"
                if (stats != last) {
                    Log.i("ValbeNex-Dvr", "Поток от регистратора: $stats")
                }
                // Always stores the latest string, so only changes since the previous tick are
                // logged.
                last = stats
            }
        }
    }

    /**
     * Фоновый цикл раз в 5 с: если не подключены — сканируем; в файловом режиме
     * проверяем, что файл регистратора ещё существует, иначе отключаемся.
     */
    fun start() {
        scope.launch {
            while (true) {
                delay(5_000)
                if (!initialized) {
                    scanInternal(false)
                } else if (fileMode) {
                    val path = fileVideoPath
                    // A null path counts the same as a deleted file.
                    if (path == null || !File(path).exists()) {
                        Log.i("ValbeNex-Dvr", "Файл регистратора пропал — отключаемся")
                        disconnectInternal()
                    }
                }
            }
        }
    }

    /** Отключаемся, отменяем корутины и закрываем нативный диспетчер. */
    fun stop() {
        scope.launch {
            // Order matters: disconnect runs before cancel. cancel() does not interrupt this
            // coroutine until its next suspension point, so close() still runs after it.
            disconnectInternal()
            scope.cancel()
            nativeDispatcher.close()
        }
    }

    fun syncTime() {
        scope.launch {
            syncTimeInternal(false)
        }
    }
}
