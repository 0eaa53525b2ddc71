// Stand-in for AUSBC's MultiCameraClient (AndroidUSBCamera, not served by the registry). Cameras are the
// USB video devices UsbManager lists; permission goes through UsbManager; a camera makes its own RGBA
// frames from its state (size, rotation, frame counter) and records a small copy of each into a file.
package com.jiangdg.ausbc

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.jiangdg.ausbc.callback.ICameraStateCallBack
import com.jiangdg.ausbc.callback.ICaptureCallBack
import com.jiangdg.ausbc.callback.IDeviceConnectCallBack
import com.jiangdg.ausbc.callback.IPreviewDataCallBack
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.camera.bean.PreviewSize
import com.jiangdg.ausbc.render.env.RotateType
import com.jiangdg.usb.USBMonitor
import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class MultiCameraClient(ctx: Context, private val callBack: IDeviceConnectCallBack?) {
    private val ctx = ctx.applicationContext
    private val usbManager = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
    private val blocks = HashMap<String, USBMonitor.UsbControlBlock>()
    private var debug = false
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            if (device == null || !isVideo(device)) return
            if (debug) Log.d(TAG, "${intent.action}: ${device.deviceName}")
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> callBack?.onAttachDev(device)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    blocks.remove(device.deviceName)?.let { callBack?.onDisConnectDec(device, it) }
                    callBack?.onDetachDec(device)
                }
                ACTION_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) connect(device)
                    else callBack?.onCancelDev(device)
            }
        }
    }

    /** Listens for USB video devices; those already plugged are reported as attached at once. */
    fun register() {
        if (registered) return
        registered = true
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_PERMISSION)
        }
        ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        usbManager.deviceList.values.filter(::isVideo).forEach { callBack?.onAttachDev(it) }
    }

    fun unRegister() {
        if (!registered) return
        registered = false
        ctx.unregisterReceiver(receiver)
    }

    /** True when the permission is already held (the device connects at once); else the system is asked. */
    fun requestPermission(device: UsbDevice?): Boolean {
        device ?: return false
        if (usbManager.hasPermission(device)) {
            connect(device)
            return true
        }
        val intent = Intent(ACTION_PERMISSION).setPackage(ctx.packageName)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        usbManager.requestPermission(device, PendingIntent.getBroadcast(ctx, 0, intent, flags))
        return false
    }

    fun openDebug(debug: Boolean) {
        this.debug = debug
    }

    fun destroy() {
        blocks.clear()
    }

    private fun connect(device: UsbDevice) {
        callBack?.onConnectDev(device, blocks.getOrPut(device.deviceName) { USBMonitor.UsbControlBlock(device) })
    }

    private fun isVideo(device: UsbDevice) = device.deviceClass == UsbConstants.USB_CLASS_VIDEO ||
        (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }

    /** A USB camera: opened without a view, it makes [FPS] RGBA frames a second while anyone takes them. */
    abstract class ICamera(ctx: Context, val usbDevice: UsbDevice) {
        private var ctrlBlock: USBMonitor.UsbControlBlock? = null
        private var stateCallBack: ICameraStateCallBack? = null
        private val previewCallBacks = CopyOnWriteArrayList<IPreviewDataCallBack>()
        private var timer: ScheduledExecutorService? = null
        @Volatile private var width = 0
        @Volatile private var height = 0
        @Volatile private var rotateType = RotateType.ANGLE_0
        private var frame = ByteArray(0)
        private var frameCount = 0L
        private var capture: Capture? = null

        private class Capture(val callBack: ICaptureCallBack?, val path: String, val out: OutputStream, val frames: Long) {
            var written = 0L
        }

        abstract fun getAllPreviewSizes(): List<PreviewSize>

        fun setUsbControlBlock(ctrlBlock: USBMonitor.UsbControlBlock?) {
            this.ctrlBlock = ctrlBlock
        }

        fun setCameraStateCallBack(callBack: ICameraStateCallBack?) {
            stateCallBack = callBack
        }

        fun isCameraOpened() = timer != null

        /** Only headless opening (no view) exists here; it needs the device's control block. */
        @Synchronized
        fun openCamera(cameraView: Any?, request: CameraRequest?) {
            if (timer != null) return
            if (ctrlBlock?.device != usbDevice || request == null) {
                stateCallBack?.onCameraState(this, ICameraStateCallBack.State.ERROR, "no USB permission")
                return
            }
            width = request.previewWidth
            height = request.previewHeight
            rotateType = request.defaultRotateType
            timer = Executors.newSingleThreadScheduledExecutor().apply {
                scheduleAtFixedRate(::nextFrame, 0, 1000L / FPS, TimeUnit.MILLISECONDS)
            }
            stateCallBack?.onCameraState(this, ICameraStateCallBack.State.OPENED, null)
        }

        fun closeCamera() {
            synchronized(this) {
                timer?.shutdownNow()?.also { timer = null } ?: return
            }
            captureVideoStop()
            stateCallBack?.onCameraState(this, ICameraStateCallBack.State.CLOSED, null)
        }

        fun setRotateType(type: RotateType) {
            rotateType = type
        }

        fun updateResolution(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

        fun addPreviewDataCallBack(callBack: IPreviewDataCallBack) {
            previewCallBacks.add(callBack)
        }

        fun removePreviewDataCallBack(callBack: IPreviewDataCallBack) {
            previewCallBacks.remove(callBack)
        }

        /**
         * Writes every 16th pixel of every 16th row of each frame made from now on to [path], for
         * [durationInSec] seconds of frames (0: until [captureVideoStop]), then calls onComplete.
         */
        @Synchronized
        fun captureVideoStart(callBack: ICaptureCallBack?, path: String?, durationInSec: Long) {
            if (timer == null || path == null || capture != null) {
                callBack?.onError(if (capture != null) "capturing already" else "camera not opened")
                return
            }
            val out = try {
                // Unlike AUSBC, whose recording produces an encoded video file, this stub writes
                // raw sampled RGBA bytes.
                BufferedOutputStream(File(path).outputStream())
            } catch (e: Exception) {
                callBack?.onError(e.message)
                return
            }
            capture = Capture(callBack, path, out, durationInSec * FPS)
            callBack?.onBegin()
        }

        @Synchronized
        fun captureVideoStop() {
            val c = capture ?: return
            capture = null
            c.out.close()
            c.callBack?.onComplete(c.path)
        }

        private fun nextFrame() {
            if (previewCallBacks.isEmpty() && capture == null) return
            val w = width
            val h = height
            if (frame.size != w * h * 4) frame = ByteArray(w * h * 4)
            // Red grows to the right, green downwards, as the rotation turns them; blue is the frame number.
            val mirrorX = rotateType == RotateType.FLIP_LEFT_RIGHT || rotateType == RotateType.ANGLE_180
            val mirrorY = rotateType == RotateType.FLIP_UP_DOWN || rotateType == RotateType.ANGLE_180
            val blue = (++frameCount).toByte()
            var i = 0
            for (y in 0 until h) {
                val green = ((if (mirrorY) h - 1 - y else y) * 255 / maxOf(h - 1, 1)).toByte()
                for (x in 0 until w) {
                    frame[i] = ((if (mirrorX) w - 1 - x else x) * 255 / maxOf(w - 1, 1)).toByte()
                    frame[i + 1] = green
                    frame[i + 2] = blue
                    frame[i + 3] = -1
                    i += 4
                }
            }
            previewCallBacks.forEach { it.onPreviewData(frame, w, h, IPreviewDataCallBack.DataFormat.RGBA) }
            synchronized(this) {
                val c = capture ?: return
                for (y in 0 until h step 16) for (x in 0 until w step 16) c.out.write(frame, (y * w + x) * 4, 4)
                if (++c.written == c.frames) captureVideoStop()
            }
        }
    }

    companion object {
        private const val TAG = "MultiCameraClient"
        private const val ACTION_PERMISSION = "com.jiangdg.ausbc.USB_PERMISSION"
        const val FPS = 15
    }
}
