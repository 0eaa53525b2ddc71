/*
 * Tracks USB UVC cameras through one MultiCameraClient. An attach creates a CameraUVC and a
 * watermark effect keyed by device id, then asks for USB permission. The connect callback that
 * follows gives the camera its control block and reports it ready to listeners. Opening happens
 * only through openHeadless, which uses the settings current at that moment. A detach drops the
 * camera, while a disconnect only closes it.
 */
package com.valbenex.app.camera

import android.content.Context
import android.hardware.usb.UsbDevice
import android.util.Log
import com.valbenex.app.data.DvrSettings
import com.valbenex.app.render.WatermarkEffect
import com.jiangdg.ausbc.MultiCameraClient
import com.jiangdg.ausbc.callback.ICameraStateCallBack
import com.jiangdg.ausbc.callback.IDeviceConnectCallBack
import com.jiangdg.ausbc.camera.CameraUVC
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.render.env.RotateType
import com.jiangdg.usb.USBMonitor
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Обёртка над [MultiCameraClient] библиотеки AUSBC для внешних
 * UVC-камер регистратора: подключение/отключение USB-устройств,
 * запрос разрешения, открытие камеры с параметрами
 * ([com.valbenex.app.data.DvrSettings]) и эффект водяного знака
 * на её потоке.
 */
class DvrCameraController(private val appContext: Context) {

    /**
     * Null until start and again after stop; start checks it so it never registers twice.
     */
    private var client: MultiCameraClient? = null
    /**
     * Keyed by UsbDevice.deviceId; insertion order makes getCameras list cameras in the order they
     * were attached.
     */
    private val cameraMap = LinkedHashMap<Int, MultiCameraClient.ICamera>()
    /**
     * Entries are added and removed together with the matching camera, so getWatermark returns
     * null for an unknown device.
     */
    private val watermarkMap = HashMap<Int, WatermarkEffect>()

    /**
     * Iteration runs over a snapshot, so a listener added or removed during a callback does not
     * change the pass in progress.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Актуальные настройки записи; читаются в момент открытия камеры.
     */
    @Volatile var settings: DvrSettings = DvrSettings()

    /**
     * Колбэки контроллера для главного экрана.
     */
    interface Listener {
        fun onCameraReady(camera: MultiCameraClient.ICamera)
        fun onCameraState(camera: MultiCameraClient.ICamera, state: ICameraStateCallBack.State, msg: String?)
        fun onCamerasChanged(cameras: List<MultiCameraClient.ICamera>)
    }

    /** Зарегистрировать слушатель. */
    fun addListener(listener: Listener): Boolean = listeners.add(listener)

    /** Снять слушатель. Возвращает false, если его и так не было. */
    fun removeListener(listener: Listener): Boolean = listeners.remove(listener)

    /** Регистрация в USB; повторный вызов при уже созданном клиенте ничего не делает. */
    fun start() {
        if (client != null) return
        client = MultiCameraClient(appContext, object : IDeviceConnectCallBack {

            override fun onAttachDev(device: UsbDevice?) {
                Log.i(TAG, "onAttachDev: ${describe(device)}")
                device ?: return
                // A repeated attach for an id already tracked is ignored, keeping the existing
                // camera and watermark.
                if (device.deviceId in cameraMap) return
                val cam = CameraUVC(appContext, device)
                cameraMap[device.deviceId] = cam
                watermarkMap[device.deviceId] = WatermarkEffect(appContext)
                // Listeners see the new camera before any permission answer; its control block
                // arrives only with onConnectDev.
                notifyCamerasChanged()

                val granted = client?.requestPermission(device)
                Log.i(TAG, "requestPermission(${device.deviceName}) -> $granted")
            }

            override fun onDetachDec(device: UsbDevice?) {
                Log.i(TAG, "onDetachDev: ${describe(device)}")
                device?.let {
                    val id = it.deviceId
                    // The camera is closed as it is removed; a null-safe call skips ids that were
                    // never tracked.
                    cameraMap.remove(id)?.closeCamera()
                    watermarkMap.remove(id)
                    notifyCamerasChanged()
                }
            }

            /** Вызывается после получения разрешения на устройство. */
            override fun onConnectDev(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
                Log.i(TAG, "onConnectDev (разрешение получено): ${describe(device)}, " +
                        "ctrlBlock=${ctrlBlock != null}")
                // Without both the device and its control block there is nothing to give the
                // camera, so the callback stops here.
                if (device == null || ctrlBlock == null) return
                val cam = cameraMap[device.deviceId] ?: return
                cam.setUsbControlBlock(ctrlBlock)
                // Set again on each connect, so states from this camera reach every current
                // listener.
                cam.setCameraStateCallBack(object : ICameraStateCallBack {
                    override fun onCameraState(
                        self: MultiCameraClient.ICamera,
                        code: ICameraStateCallBack.State,
                        msg: String?,
                    ) {
                        Log.i(TAG, "onCameraState: ${self.usbDevice.deviceName} -> $code ${msg ?: ""}")
                        listeners.forEach { it.onCameraState(self, code, msg) }
                    }
                })
                // Ready means the camera now has its control block; opening is left to the
                // listener, for example through openHeadless.
                listeners.forEach { it.onCameraReady(cam) }
            }

            override fun onDisConnectDec(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
                Log.i(TAG, "onDisConnectDev: ${describe(device)}")
                // Only closes the camera; it stays in both maps, so retryPermissions can ask again
                // and a later connect reuses it.
                device?.let { cameraMap[it.deviceId]?.closeCamera() }
            }

            override fun onCancelDev(device: UsbDevice?) {
                // В USB-разрешении на устройство отказано.
                Log.w(TAG, "onCancelDev (в разрешении USB отказано): ${describe(device)}")
            }
        })
        client?.openDebug(true)
        client?.register()
        Log.i(TAG, "MultiCameraClient зарегистрирован, ждем USB-камеры")
    }

    /**
     * Повторно запросить USB-разрешение для всех уже обнаруженных камер.
     */
    fun retryPermissions() {
        Log.i(TAG, "retryPermissions: камер в списке = ${cameraMap.size}")
        // Asks again for every tracked camera, including connected ones; after stop the map is
        // empty and nothing is requested.
        cameraMap.values.forEach { cam ->
            val device = cam.usbDevice
            val granted = client?.requestPermission(device)
            Log.i(TAG, "retry requestPermission(${device.deviceName}) -> $granted")
        }
    }

    /** Короткое описание UsbDevice для логов. */
    private fun describe(device: UsbDevice?): String {
        if (device == null) return "null"
        // Ids print as four-digit lowercase hex, for example vendor id 4660 becomes 1234; a null
        // product name shows as empty quotes.
        return String.format(
            "${device.deviceName} vid=%04x pid=%04x class=${device.deviceClass} '%s'",
            device.vendorId, device.productId, device.productName ?: "",
        )
    }

    /** Закрыть все камеры и отпустить USB-клиент. */
    fun stop() {
        // Cameras close while the client still exists; clearing client afterwards lets a later
        // start build a new one.
        cameraMap.values.forEach { it.closeCamera() }
        cameraMap.clear()
        watermarkMap.clear()
        client?.unRegister()
        client?.destroy()
        client = null
    }

    /** Список сейчас подключённых камер. */
    fun getCameras(): List<MultiCameraClient.ICamera> = cameraMap.values.toList()

    /**
     * Эффект водяного знака для указанной камеры.
     */
    fun getWatermark(camera: MultiCameraClient.ICamera): WatermarkEffect? =
        watermarkMap[camera.usbDevice.deviceId]

    /**
     * Открыть камеру без привязки к UI (без поверхности превью).
     * Повторный вызов на уже открытую камеру ничего не делает.
     */
    fun openHeadless(camera: MultiCameraClient.ICamera) {
        // A second call for an open camera does nothing, so settings changed since opening are not
        // applied here.
        if (camera.isCameraOpened()) return
        val request = buildRequest(camera)
        Log.i(TAG, "openHeadless: ${camera.usbDevice.deviceName} ${request.previewWidth}x${request.previewHeight}")
        // A null first argument opens without a preview surface; size, audio, effect and mirroring
        // come from the request.
        camera.openCamera(null, request)
    }

    /** Закрыть камеру. */
    fun closeCamera(camera: MultiCameraClient.ICamera) {
        camera.closeCamera()
    }

    /** Применить зеркалирование к уже открытой камере. */
    fun applyRotation(camera: MultiCameraClient.ICamera, mirrorH: Boolean, mirrorV: Boolean) {
        // Flipping both axes equals a 180-degree turn, so both flags together map to ANGLE_180
        // rather than two flips.
        camera.setRotateType(
            when {
                mirrorH && mirrorV -> RotateType.ANGLE_180
                mirrorH -> RotateType.FLIP_LEFT_RIGHT
                mirrorV -> RotateType.FLIP_UP_DOWN
                else -> RotateType.ANGLE_0
            }
        )
    }

    /** Применить новое разрешение к камере. */
    fun applyResolution(camera: MultiCameraClient.ICamera, width: Int, height: Int) {
        // Goes straight to the camera without touching settings, so a later openHeadless uses the
        // stored preview size again.
        camera.updateResolution(width, height)
    }

    /**
     * Собрать [CameraRequest] из актуальных настроек и эффекта
     * водяного знака камеры.
     */
    private fun buildRequest(camera: MultiCameraClient.ICamera): CameraRequest {
        val watermark = watermarkMap[camera.usbDevice.deviceId]

        // Read once so every request field comes from the same settings object even if another
        // thread replaces it meanwhile.
        val s = settings
        return CameraRequest.Builder()
            .setPreviewWidth(s.previewWidth)
            .setPreviewHeight(s.previewHeight)
            .setRenderMode(CameraRequest.RenderMode.OPENGL)
            .setAudioSource(
                if (s.recordAudio) CameraRequest.AudioSource.SOURCE_AUTO
                else CameraRequest.AudioSource.NONE,
            )
            // Водяной знак камеры — эффект по умолчанию.
            .apply { watermark?.let { setDefaultEffect(it) } }
            // Зеркалирование задаётся поворотом потока в самом запросе.
            .setDefaultRotateType(
                when {
                    s.mirrorHorizontal && s.mirrorVertical -> RotateType.ANGLE_180
                    s.mirrorHorizontal -> RotateType.FLIP_LEFT_RIGHT
                    s.mirrorVertical -> RotateType.FLIP_UP_DOWN
                    else -> RotateType.ANGLE_0
                }
            )
            .create()
    }

    /**
     * Builds the list once and hands that copy to all listeners; called from attach and detach.
     */
    private fun notifyCamerasChanged() {
        val current = getCameras()
        listeners.forEach { it.onCamerasChanged(current) }
    }

    companion object {
        const val TAG = "ValbeNex"
    }
}
