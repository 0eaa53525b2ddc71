// Stand-in for AUSBC's CameraUVC (AndroidUSBCamera, not served by the registry): a UVC camera offering
// the usual UVC preview sizes.
package com.jiangdg.ausbc.camera

import android.content.Context
import android.hardware.usb.UsbDevice
import com.jiangdg.ausbc.MultiCameraClient
import com.jiangdg.ausbc.camera.bean.PreviewSize

class CameraUVC(ctx: Context, device: UsbDevice) : MultiCameraClient.ICamera(ctx, device) {
    override fun getAllPreviewSizes() =
        listOf(PreviewSize(640, 480), PreviewSize(1280, 720), PreviewSize(1920, 1080))
}
