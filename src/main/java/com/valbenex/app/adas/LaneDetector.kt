package com.valbenex.app.adas

import kotlin.math.abs
import kotlin.math.hypot
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Lane geometry and departure evaluation for one YUV frame. Uses the luma plane at whatever
 * resolution the camera delivers, scales it to a fixed working width, finds the lane lines,
 * and passes them to the departure evaluator.
 *
 * Detection pipeline: luma → resize → 5x5 Gaussian blur → Canny → road mask → Hough line
 * transform → split by slope sign → length-weighted average fit per side. Scratch mats are
 * reused across frames.
 */
class LaneDetector {
    private val workW = 320
    private var srcW = 0
    private var srcH = 0
    private var src = Mat()
    private val small = Mat()
    private val blurred = Mat()
    private val edges = Mat()
    private val masked = Mat()
    private val lines = Mat()

    private var mask: Mat? = null
    private var maskKey = ""

    // Each side of the lane is tracked and smoothed independently.
    private val leftTrack = LaneTrack()
    private val rightTrack = LaneTrack()
    private val evaluator = DepartureEvaluator()

    /** YUV 4:2:0 frame buffer size → (width, height), or null if it matches no known geometry. */
    fun frameSize(length: Int): Pair<Int, Int>? = FrameConverter.frameSize(length)

    fun process(yuv: ByteArray, w: Int, h: Int, cal: LaneCalibration, sensitivity: Int): LaneResult {
        // ── Preprocess: the luma plane is already grayscale ─────────────────
        if (w != srcW || h != srcH) {
            src.release(); src = Mat(h, w, CvType.CV_8UC1); srcW = w; srcH = h
        }
        // Only the leading w*h bytes are copied, which is the Y plane of a 4:2:0 buffer.
        src.put(0, 0, yuv, 0, w * h)
        // The working height keeps the source aspect ratio; e.g. 1280x720 becomes 320x180.
        val wh = workW * h / w
        Imgproc.resize(src, small, Size(workW.toDouble(), wh.toDouble()), 0.0, 0.0, Imgproc.INTER_AREA)
        Imgproc.GaussianBlur(small, blurred, Size(5.0, 5.0), 0.0)

        // ── Edges ─────────────────────────────────────────────────────────────
        val (cl, ch) = when (sensitivity) {
            // Sensitivity 1 uses higher Canny thresholds, giving fewer edges, and 3 uses lower
            // ones; any other value gets the middle setting.
            1 -> 70.0 to 170.0
            3 -> 40.0 to 120.0
            else -> 55.0 to 145.0
        }
        Imgproc.Canny(blurred, edges, cl, ch)

        val horizon = wh * cal.horizon
        val cxW = workW * cal.centerX
        val bottom = wh * cal.hood
        val roadMask = roadMask(workW, wh, horizon, cxW, bottom)
        // masked is cleared first because copyTo with a mask writes only the masked pixels and
        // leaves stale edges elsewhere.
        masked.setTo(Scalar(0.0))
        edges.copyTo(masked, roadMask)

        // ── Hough + split ──────────────────────────────────────────────────────
        val threshold = when (sensitivity) { 1 -> 30; 3 -> 15; else -> 22 }
        // A Hough segment needs at least 15 px length, and gaps up to 30 px are bridged.
        Imgproc.HoughLinesP(masked, lines, 1.0, Math.PI / 180.0, threshold, 15.0, 30.0)

        var lsL = 0.0; var lsB = 0.0; var lsW = 0.0
        var rsL = 0.0; var rsB = 0.0; var rsW = 0.0
        val seg = IntArray(4)
        for (i in 0 until lines.rows()) {
            lines.get(i, 0, seg)
            val lx1 = seg[0].toDouble(); val ly1 = seg[1].toDouble()
            val lx2 = seg[2].toDouble(); val ly2 = seg[3].toDouble()
            val dy = ly2 - ly1
            if (abs(dy) < 1.0) continue                    // ignore horizontal noise
            // The 1e-6 term avoids division by zero on vertical segments, which then get a very
            // large slope and pass the filter.
            val slope = dy / (lx2 - lx1 + 1e-6)
            if (abs(slope) < 0.35) continue                // reject near-horizontal segments
            val dx = lx2 - lx1
            // Parameterising by y keeps near-vertical lane lines finite.
            val m = dx / dy                                // x = m*y + b
            val b = lx1 - ly1 * m
            // Longer segments dominate the average fit in proportion to their length.
            val weight = hypot(dx, dy)
            val midX = (lx1 + lx2) / 2
            when {
                // Sides may cross the centre line by 12% of the width, so a lane line near the
                // axis still counts.
                slope < 0 && midX < cxW + workW * 0.12 -> { lsL += m * weight; lsB += b * weight; lsW += weight }
                slope > 0 && midX > cxW - workW * 0.12 -> { rsL += m * weight; rsB += b * weight; rsW += weight }
            }
        }

        // Store fits in NORMALIZED coordinates (xAt(y) = m*y + b, image fractions) so they do
        // not depend on the working resolution.
        fun normalizedFit(lSum: Double, bSum: Double, wSum: Double): FloatArray? {
            if (wSum <= 0) return null
            // Slope is rescaled by wh/workW and intercept by 1/workW, turning pixel x = m*y + b
            // into fractions of width and height.
            return floatArrayOf((lSum / wSum).toFloat() * wh / workW, (bSum / wSum).toFloat() / workW)
        }
        // Implausible fits become null per side before the pair width check.
        val rawL = normalizedFit(lsL, lsB, lsW)?.takeIf { plausibleSide(it, left = true, cal) }
        val rawR = normalizedFit(rsL, rsB, rsW)?.takeIf { plausibleSide(it, left = false, cal) }
        // A real lane has a plausible width and converges toward the horizon; paired lines that
        // do not are both dropped.
        val (gateL, gateR) = if (saneWidth(rawL, rawR, cal)) rawL to rawR else null to null
        // Null fits are still passed to the trackers, which decide what to report when a side is
        // missing.
        val trackedL = leftTrack.update(gateL, cal)
        val trackedR = rightTrack.update(gateR, cal)
        val left = trackedL?.toLaneLine(cal)
        val right = trackedR?.toLaneLine(cal)

        val (offset, departure) = evaluator.evaluate(left, right, sensitivity, cal.centerX)
        return LaneResult(left, right, offset, departure)
    }

    fun reset() { leftTrack.reset(); rightTrack.reset(); evaluator.reset() }

    /** Trapezoid road mask in working-res coordinates, cached per geometry. */
    private fun roadMask(w: Int, h: Int, horizonY: Float, cx: Float, bottom: Float): Mat {
        // Positions are truncated to whole pixels in the key, so sub-pixel calibration changes
        // reuse the cached mask.
        val key = "$w:$h:${horizonY.toInt()}:${cx.toInt()}:${bottom.toInt()}"
        mask?.let { if (key == maskKey) return it }
        mask?.release()
        val m = Mat.zeros(h, w, CvType.CV_8UC1)
        val poly = listOf(MatOfPoint(
            Point(0.0, bottom.toDouble()),
            Point(cx - 0.10 * w, horizonY.toDouble()),
            Point(cx + 0.10 * w, horizonY.toDouble()),
            Point(w.toDouble(), bottom.toDouble()),
        ))
        Imgproc.fillPoly(m, poly, Scalar(255.0))
        mask = m; maskKey = key
        return m
    }
}
