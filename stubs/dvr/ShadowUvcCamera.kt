// Stand-in for the vendor's native DVR libraries (uvccamera-lib, fvsm_a, fvsm_b): a Robolectric
// shadow of com.lorvivan.cameramjpeg.UvcCamera's native methods that hands them to the plugged
// StandInDvr. Registered in robolectric.properties (shadows=, instrumentedPackages=
// com.lorvivan.cameramjpeg), where System.loadLibrary is a no-op, so UvcCamera.load keeps its own
// one-library-a-process rule.
package com.valbenex.stubs.dvr

import com.lorvivan.cameramjpeg.UvcCamera
import com.serenegiant.usb.IEventCallback
import com.serenegiant.usb.IFrameCallback
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import java.io.File

@Implements(UvcCamera::class)
class ShadowUvcCamera {
    private fun dvr() = dvr

    @Implementation fun nativeInitEndPointCamera(fd: Int): Long = if (dvr() != null) 1L else 0L
    @Implementation fun initUvcFile(path: String): Int = if (dvr() != null && File(path).isFile) 0 else -1
    @Implementation fun initUvcCamera(format: String): String = "ok"
    @Implementation fun startPreview(fd: Int): Int = 0
    @Implementation fun stopPreview(fd: Int): Int = 0
    @Implementation fun nativeEventCallback(cb: IEventCallback?) {}

    @Implementation
    fun nativeSendCmd(fd: Int, type: Int, request: Int, value: Int, index: Int, length: Int, data: ByteArray): Int =
        dvr()?.takeIf { it.hears(fd) }?.sendCmd(type, request, value, index, length, data) ?: -1

    @Implementation fun nativeGetFile(fd: Int, buf: ByteArray, len: Int): Int = dvr()?.fileList(buf, len) ?: -1

    @Implementation
    fun nativeStateFrameCallback(cb: IFrameCallback?) {
        val d = dvr() ?: return
        d.stateCallback = cb
        d.sendState()
    }

    @Implementation
    fun nativeFrameCallback(cb: IFrameCallback?) {
        val d = dvr() ?: return
        d.frameCallback = cb
        d.sendPicture()
    }

    @Implementation fun nativeAdasFrameCallback(cb: IFrameCallback?) { dvr()?.adasCallback = cb }

    @Implementation
    fun SetUploadAdasDataStatus(on: Boolean) {
        val d = dvr() ?: return
        d.uploadAdas = on
        d.sendPicture()
    }

    @Implementation fun GetUploadAdasDataStatus(): Boolean = dvr()?.uploadAdas == true
    @Implementation fun getYuvFormart(): Int = 0
    @Implementation fun setLibVal(type: Int, width: Int, height: Int): Int = 0

    companion object {
        /** The DVR plugged now; null = nothing answers. */
        @Volatile @JvmStatic var dvr: StandInDvr? = null

        /** A new app process: no library loaded, no DVR. */
        @Resetter @JvmStatic
        fun reset() {
            dvr = null
            ReflectionHelpers.setStaticField(UvcCamera::class.java, "loadedLibrary", null)
            ReflectionHelpers.setStaticField(UvcCamera::class.java, "frameCallback", null)
        }
    }
}
