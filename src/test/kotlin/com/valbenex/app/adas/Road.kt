/*
 * Builds synthetic 640x360 road scenes with OpenCV: sky above y 180, grey road below, plus painted
 * lane lines, boxes and signs. bgr gives the colour Mat, and yuv converts it to the I420 bytes the
 * engine takes. Rig ties AdasEngine to a real AppPrefs and AlertCenter and to a GPS whose speed
 * the test sets. Rig's feed advances Robolectric's clock between frames so the engine's timing
 * logic sees time pass.
 */
package com.valbenex.app.adas

import android.content.Context
import android.os.SystemClock
import com.valbenex.app.alerts.AlertCenter
import com.valbenex.app.data.AdasSettings
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.location.GpsInfo
import com.valbenex.app.voice.VoicePlayer
import java.time.Duration
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.shadows.ShadowSystemClock

/** Painted 640x360 road frames (the model maker's recipe) and an AdasEngine driven by them. */
object Road {
    /**
     * Loads the OpenCV native library once, when Road is first touched, before any Mat is created.
     */
    init { OpenCVLoader.initLocal() }

    /**
     * OpenCV Mats here are BGR, so the channels are passed in reverse. For example, rgb(220, 30,
     * 30) becomes Scalar(30, 30, 220).
     */
    fun rgb(r: Int, g: Int, b: Int) = Scalar(b.toDouble(), g.toDouble(), r.toDouble())

    fun bgr(paint: (Mat) -> Unit = {}): Mat {
        // The whole frame starts as sky; the next line paints the lower half from y 180 down as
        // road, putting the horizon at mid-height.
        val m = Mat(360, 640, CvType.CV_8UC3, rgb(150, 180, 210))
        Imgproc.rectangle(m, Point(0.0, 180.0), Point(639.0, 359.0), rgb(100, 100, 100), -1)
        paint(m)
        return m
    }

    fun yuv(paint: (Mat) -> Unit): ByteArray {
        val yuv = Mat()
        // I420 is a full 640x360 luma plane followed by two quarter-size chroma planes:
        // 640·360·3/2 = 345600 bytes, the size of the array below.
        Imgproc.cvtColor(bgr(paint), yuv, Imgproc.COLOR_BGR2YUV_I420)
        return ByteArray(640 * 360 * 3 / 2).also { yuv.get(0, 0, it) }
    }

    /** Lane lines from (288,180)/(352,180) down to (96,360)/(544,360); a drift moves the bottom ends by [drift] px. */
    fun lanes(m: Mat, drift: Int = 0) {
        Imgproc.line(m, Point(288.0, 180.0), Point(96.0 + drift, 360.0), rgb(240, 240, 240), 8)
        Imgproc.line(m, Point(352.0, 180.0), Point(544.0 + drift, 360.0), rgb(240, 240, 240), 8)
    }

    /**
     * A thickness of -1 fills the rectangle instead of outlining it.
     */
    fun box(m: Mat, x1: Int, y1: Int, x2: Int, y2: Int, c: Scalar) =
        Imgproc.rectangle(m, Point(x1.toDouble(), y1.toDouble()), Point(x2.toDouble(), y2.toDouble()), c, -1)

    class Rig(ctx: Context, settings: AdasSettings) {
        var speed = 0f
        // The settings go into AppPrefs before AlertCenter and AdasEngine are built, so both read
        // them from the start.
        val prefs = AppPrefs.get(ctx).apply { updateAdas { settings } }
        val alerts = AlertCenter(prefs, VoicePlayer(ctx))
        // The GPS lambda reads speed on every call, so changing speed between feeds changes what
        // the engine sees. yuvIsYv12 answers false to match the I420 layout that yuv produces.
        val engine = AdasEngine(ctx, VoicePlayer(ctx), alerts,
            gps = { GpsInfo(speedKmh = speed, hasFix = true, accuracyM = 5f, elapsedMs = SystemClock.elapsedRealtime()) },
            yuvIsYv12 = { false })

        /** Feeds [frame] 300 ms apart (simulated) until [done] holds; false after ~80 frames. */
        fun feed(frame: ByteArray, done: () -> Boolean): Boolean {
            // Each feed first jumps the clock 4 s so frames are not discarded while the camera is
            // treated as settling.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(4)) // past the camera settle time
            repeat(80) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(300))
                engine.onFrame(frame)
                // The real 60 ms pause leaves time for results that appear after onFrame returns
                // before done is checked.
                Thread.sleep(60)
                if (done()) return true
            }
            // After 80 frames, 24 s of simulated time, the condition never held.
            return false
        }
    }
}
