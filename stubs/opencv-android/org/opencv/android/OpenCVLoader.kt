// Stand-in for org.opencv.android.OpenCVLoader (OpenCV Android SDK), which is not on Maven Central.
// initLocal() hands on to the desktop loader of org.openpnp:opencv.
package org.opencv.android

object OpenCVLoader {
    @JvmStatic
    fun initLocal(): Boolean = runCatching { nu.pattern.OpenCV.loadLocally() }.isSuccess
}
