/*
 * Handles USB broadcasts for the DVR controller: permission replies, device attach and device
 * detach. Each event becomes a call on the controller: scan() to search again, an update of its
 * state flow, or disconnectInternal() launched on the controller's scope. On detach, the path
 * depends on fileMode, which is whether playback comes from a file on a USB drive or from a
 * directly connected device.
 */
package com.valbenex.app.lorvivan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.util.Log
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Приём широковещательных событий USB: подключение/отключение/выдача доступа. */
class LorvivanUsbReceiver(private val controller: LorvivanDvrController) : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            LorvivanDvrController.ACTION_PERMISSION -> {
                // A missing extra counts as a refusal.
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                Log.i("ValbeNex-Dvr", "Ответ на запрос доступа к USB: granted=$granted")
                if (!granted) {
                    // Only a refusal changes the state here; a grant is handled by the scan that
                    // follows.
                    controller._state.update {
                        it.copy(connection = LorvivanConnection.NO_PERMISSION, message = "Доступ к регистратору не выдан")
                    }
                }
                // В любом случае повторяем поиск устройства.
                controller.scan()
            }
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                Log.i("ValbeNex-Dvr", "USB-устройство подключено")
                controller.scan()
            }
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                val detached = controller.usbDevice(intent)
                Log.i("ValbeNex-Dvr", "USB-устройство отключено: ${detached?.deviceName}")
                if (controller.fileMode) {
                    // Отключилось не то устройство, которое выбрано под плеер.
                    val otherDevice = detached != null && detached.deviceName != controller.fileUsbDeviceName
                        && controller.fileUsbDeviceName != null
                    // True only when both names are known and differ; a null detached device or a
                    // null stored name leads to an immediate disconnect.
                    if (otherDevice) {
                        // Чуть подождать и перепроверить путь: если видео-файла больше нет, отключаем.
                        controller.scope.launch {
                            // The check runs after 300 ms in a coroutine, so onReceive returns
                            // without waiting.
                            delay(300)
                            // The `!= true` disconnects both when the file is missing and when no
                            // path is stored.
                            if (controller.fileMode && controller.fileVideoPath?.let { File(it).exists() } != true) {
                                controller.disconnectInternal()
                            }
                        }
                    } else {
                        // Ушла выбранная флешка (или её не удалось определить) — отключаемся сразу.
                        controller.scope.launch { controller.disconnectInternal() }
                    }
                } else if (detached != null && detached.deviceName == controller.device?.deviceName) {
                    // Outside file mode, only the currently connected device's detach matters;
                    // other devices are ignored.
                    controller.scope.launch { controller.disconnectInternal() }
                }
            }
        }
    }
}
