// Stand-in for what Android does when a USB device comes or goes: Robolectric's ShadowUsbManager only
// lists or unlists it, so this also sends ACTION_USB_DEVICE_ATTACHED / ACTION_USB_DEVICE_DETACHED with
// EXTRA_DEVICE, as the system does (to the app's package, whose receivers are not exported).
package com.valbenex.app.shadows

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf

/**
 * Permission is fixed here; real Android asks the user.
 */
fun plugUsb(context: Context, device: UsbDevice, permission: Boolean = true) {
    shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
    usbBroadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
}

fun unplugUsb(context: Context, device: UsbDevice) {
    shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
    usbBroadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device)
}

private fun usbBroadcast(context: Context, action: String, device: UsbDevice) =
    context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra(UsbManager.EXTRA_DEVICE, device))
