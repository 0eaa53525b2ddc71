/*
 * Exercises DvrCameraController against USB devices added to Robolectric's UsbManager shadow. plug
 * describes a device by class codes and permission, and start lists the cameras found. The
 * listener opens each ready camera headless and logs its states. frame taps a preview callback and
 * returns the first frame that passes a test, so settings changes can be seen in pixel data. Each
 * test stops the controller afterwards.
 */
package com.valbenex.app.camera

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jiangdg.ausbc.MultiCameraClient
import com.jiangdg.ausbc.callback.ICameraStateCallBack
import com.jiangdg.ausbc.callback.IPreviewDataCallBack
import com.valbenex.app.data.DvrSettings
import com.valbenex.app.shadows.unplugUsb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DvrCameraControllerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
    private val controller = DvrCameraController(ctx)
    /**
     * This list collects every state the listener reports, in order.
     */
    private val states = mutableListOf<ICameraStateCallBack.State>()

    init {
        controller.addListener(object : DvrCameraController.Listener {
            // A camera that becomes ready is opened at once with no preview surface.
            override fun onCameraReady(camera: MultiCameraClient.ICamera) = controller.openHeadless(camera)
            override fun onCameraState(camera: MultiCameraClient.ICamera, state: ICameraStateCallBack.State, msg: String?) {
                states += state
            }
            override fun onCamerasChanged(cameras: List<MultiCameraClient.ICamera>) {}
        })
    }

    /**
     * Stopping after each test closes cameras that would otherwise keep their preview callbacks
     * running.
     */
    @After fun tearDown() = controller.stop()

    /** Class 14 (video) on the device, or only on an interface as most UVC cameras have it. */
    private fun plug(id: Int, cls: Int = 14, ifaceCls: Int = 14, granted: Boolean = true, name: String = "Cam $id"): UsbDevice {
        val conf = UsbConfiguration(1, "c", 0, 100).apply { setInterfaces(arrayOf(UsbInterface(0, 0, "i", ifaceCls, 1, 0))) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/00$id", 0x1234, id, cls, 0, 0, "Maker", name, "1.0",
            arrayOf(conf), "S$id", false, false, false, false, true).build(IUsbSerialReader.Default())
        // Whether the app already holds USB permission for the device is set here.
        shadowOf(usb).addOrUpdateUsbDevice(device, granted)
        return device
    }

    /** The first frame at a preview callback that passes [test]: width, height, red and green of pixel 0. */
    private fun frame(camera: MultiCameraClient.ICamera, test: (List<Int>) -> Boolean): List<Int> {
        val frames = LinkedBlockingQueue<List<Int>>()
        val cb = object : IPreviewDataCallBack {
            override fun onPreviewData(data: ByteArray?, width: Int, height: Int, format: IPreviewDataCallBack.DataFormat) {
                // Each entry is width, height, the first two bytes of the frame as unsigned
                // values, and the total byte count.
                frames += listOf(width, height, data!![0].toInt() and 255, data[1].toInt() and 255, data.size)
            }
        }
        camera.addPreviewDataCallBack(cb)
        try {
            // Frames that fail the test are skipped. If none arrives within 5 s, poll returns null
            // and the !! fails the test.
            while (true) frames.poll(5, TimeUnit.SECONDS)!!.let { if (test(it)) return it }
        } finally {
            // The callback is removed even on failure, so later frame calls don't see old entries.
            camera.removePreviewDataCallBack(cb)
        }
    }

    @Test fun pluggedCameraIsAskedPermissionThenOpensHeadlessWithTheSettings() {
        val device = plug(1, granted = false)
        // Settings must be set before start to take effect when the camera opens.
        controller.settings = DvrSettings(previewWidth = 640, previewHeight = 480, mirrorHorizontal = true)
        controller.start()
        val cam = controller.getCameras().single()
        assertEquals(device, cam.usbDevice)
        // Without permission the camera is listed but not opened, though it already has a
        // watermark.
        assertFalse(cam.isCameraOpened())
        assertTrue(controller.getWatermark(cam) != null)

        shadowOf(usb).addOrUpdateUsbDevice(device, true) // the user allows it
        // Once permission is granted, retrying opens the camera immediately and reports only
        // OPENED.
        controller.retryPermissions()
        assertTrue(cam.isCameraOpened())
        assertEquals(listOf(ICameraStateCallBack.State.OPENED), states)
        // Mirrored left-right: the left edge is full red, the top row green 0.
        assertEquals(listOf(640, 480, 255, 0, 640 * 480 * 4), frame(cam) { true })
    }

    @Test fun resolutionAndRotationReachTheOpenCamera() {
        plug(1)
        controller.start()
        val cam = controller.getCameras().single()
        // Without settings, the first frames come at 1280x720.
        assertEquals(listOf(1280, 720, 0, 0, 1280 * 720 * 4), frame(cam) { true })
        controller.applyResolution(cam, 320, 240)
        controller.applyRotation(cam, mirrorH = true, mirrorV = true)
        // Frames still at the old size may arrive first, so the test waits for a 320-wide frame
        // with the red edge.
        assertEquals(listOf(320, 240, 255, 255, 320 * 240 * 4), frame(cam) { it[0] == 320 && it[2] == 255 })
        controller.applyRotation(cam, mirrorH = false, mirrorV = true)
        // With only the vertical mirror on, red drops to 0 and green rises to 255.
        frame(cam) { it[2] == 0 && it[3] == 255 }
    }

    @Test fun twoCamerasAreListedAndADetachedOneIsDropped() {
        val first = plug(1)
        // The device with class 0xEF has a video interface, so it counts as a camera.
        plug(2, cls = 0xEF, name = "Cam 100%") // a percent sign in the name is only text
        // Class 8 on both device and interface is not a camera, which leaves two listed.
        plug(3, cls = 0, ifaceCls = 8) // a flash drive is no camera
        controller.start()
        assertEquals(2, controller.getCameras().size)
        val cam = controller.getCameras().first { it.usbDevice == first }

        unplugUsb(ctx, first)
        // Running the main looper delivers the detach to the controller before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2), controller.getCameras().map { it.usbDevice.productId })
        assertFalse(cam.isCameraOpened())
        // A detached camera is closed and loses its watermark.
        assertEquals(null, controller.getWatermark(cam))
    }
}
