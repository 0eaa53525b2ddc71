// Stand-in for AUSBC's com.jiangdg.usb.USBMonitor (AndroidUSBCamera, not served by the registry):
// only the control block type the app passes on.
package com.jiangdg.usb

import android.hardware.usb.UsbDevice

class USBMonitor {
    /** Proof of the USB permission for [device], handed out by MultiCameraClient. */
    class UsbControlBlock(val device: UsbDevice)
}
