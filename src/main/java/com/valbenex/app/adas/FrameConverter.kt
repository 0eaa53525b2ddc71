package com.valbenex.app.adas

import kotlin.math.roundToInt
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

/**
 * Decodes camera YUV 4:2:0 frames to OpenCV BGR, reusing its buffers across frames.
 */
class FrameConverter {
    private var yuv = Mat()
    private val bgr = Mat()
    private var w = 0
    private var h = 0

    fun toBgr(frame: ByteArray, width: Int, height: Int, yv12: Boolean): Mat {
        if (width != w || height != h) {
            yuv.release()
            // Height is 1.5x rows: a full-size Y plane followed by two quarter-size chroma planes,
            // stored as one single-channel Mat.
            yuv = Mat(height * 3 / 2, width, CvType.CV_8UC1)
            w = width; h = height
        }
        // Only width*height*1.5 bytes are copied, so a longer buffer's tail is ignored.
        yuv.put(0, 0, frame, 0, width * height * 3 / 2)
        // YV12 = Y + V plane + U plane; I420 = Y + U plane + V plane. The two codes produce
        // different colours from the same buffer, so the order must follow the camera's format.
        Imgproc.cvtColor(yuv, bgr, if (yv12) Imgproc.COLOR_YUV2BGR_YV12 else Imgproc.COLOR_YUV2BGR_I420)
        // The returned Mat is reused on the next call and is overwritten by it.
        return bgr
    }

    companion object {
        // Frame sizes tried first when deriving the geometry from a buffer length.
        private val KNOWN_SIZES = listOf(
            1280 to 720, 960 to 540, 640 to 360, 1920 to 1080, 854 to 480, 1024 to 576,
            640 to 480, 800 to 600, 1280 to 960, 1440 to 1080, 720 to 480, 800 to 480, 720 to 576,
        )

        fun frameSize(length: Int): Pair<Int, Int>? {
            for ((w, h) in KNOWN_SIZES) {
                // Listed sizes are tried in order, and the first exact byte-count match wins.
                if (w * h * 3 / 2 == length) return w to h
            }
            // Unknown size: only accept an exact 16:9 or 4:3 geometry with an even width.
            val pixels = length / 1.5
            // and(1.inv()) clears the lowest bit to force an even width; e.g. 1280x720 gives
            // 1382400 bytes, 921600 pixels and width 1280.
            val w = (kotlin.math.sqrt(pixels * 16.0 / 9.0).roundToInt()).and(1.inv())
            val h169 = w * 9 / 16
            // The product check rejects rounding that lands on a geometry not matching the byte
            // count exactly.
            if (w > 0 && w * h169 * 3 / 2 == length) return w to h169
            val w43 = (kotlin.math.sqrt(pixels * 4.0 / 3.0).roundToInt()).and(1.inv())
            val h43 = w43 * 3 / 4
            if (w43 > 0 && w43 * h43 * 3 / 2 == length) return w43 to h43
            return null
        }
    }
}
