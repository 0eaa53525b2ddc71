package com.valbenex.app.adas

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Classifies a traffic-light's colour from a BGR frame + its detection box by
 * finding which colour has the most saturated, bright pixels in the (lamp-sized)
 * ROI.
 *
 * The HSV ranges gate on S and V so dark/grey pixels don't vote, and a minimum
 * lit fraction is required before declaring a colour at all.
 */
class LightColorClassifier {
    private val hsv = Mat()
    private val mask = Mat()

    fun classify(bgr: Mat, d: Detection): LightColor {
        val w = bgr.cols(); val h = bgr.rows()
        // Clamping leaves room for a region at least 2 pixels wide and tall inside the frame.
        val x = (d.x1 * w).toInt().coerceIn(0, w - 2)
        val y = (d.y1 * h).toInt().coerceIn(0, h - 2)
        // Width is capped at w - x so the region never runs past the frame edge.
        val rw = ((d.x2 - d.x1) * w).toInt().coerceIn(2, w - x)
        val rh = ((d.y2 - d.y1) * h).toInt().coerceIn(2, h - y)
        val area = rw * rh
        // Regions under 30 pixels hold too few samples to vote on.
        if (area < 30) return LightColor.NONE

        val roi = bgr.submat(Rect(x, y, rw, rh))
        Imgproc.cvtColor(roi, hsv, Imgproc.COLOR_BGR2HSV)
        // Only the view is released; the converted pixels already live in hsv.
        roi.release()

        fun frac(lo: Scalar, hi: Scalar): Float {
            Core.inRange(hsv, lo, hi, mask)
            // Fractions are of the whole region, so a small lit lamp in a large box scores low.
            return Core.countNonZero(mask).toFloat() / area
        }

        // Red hue wraps around 0 on OpenCV's 0 to 180 scale, so two bands are summed.
        val red = frac(Scalar(0.0, 90.0, 140.0), Scalar(10.0, 255.0, 255.0)) +
                  frac(Scalar(165.0, 90.0, 140.0), Scalar(180.0, 255.0, 255.0))
        val yellow = frac(Scalar(14.0, 100.0, 150.0), Scalar(34.0, 255.0, 255.0))
        val green = frac(Scalar(45.0, 60.0, 130.0), Scalar(100.0, 255.0, 255.0))

        val best = maxOf(red, yellow, green)
        if (best < 0.03f) return LightColor.NONE // not enough lit pixels -> unknown
        // On an exact tie green wins over red, and red over yellow.
        return when (best) {
            green -> LightColor.GREEN
            red -> LightColor.RED
            else -> LightColor.YELLOW
        }
    }

    /**
     * The buffers are reused across calls, so release only once the classifier is done.
     */
    fun release() { hsv.release(); mask.release() }
}
