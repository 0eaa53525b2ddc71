// Stand-in for Android's native UsbDevice id (libandroid_runtime's native_get_device_id), which
// Robolectric leaves at 0: an id from the device name "/dev/bus/usb/BUS/ADDRESS", bus * 1000 + address.
package com.valbenex.app.shadows

import android.hardware.usb.UsbDevice
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UsbDevice::class)
class ShadowUsbDevice {
    companion object {
        @JvmStatic
        @Implementation
        fun native_get_device_id(name: String): Int {
            val parts = name.split('/').takeLast(2).map { it.toIntOrNull() ?: return -1 }
            return if (parts.size == 2) parts[0] * 1000 + parts[1] else -1
        }
    }
}
