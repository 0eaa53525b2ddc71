/*
 * Turns each camera frame into ego-lane lines and a departure verdict using an ONNX segmentation
 * model. process shrinks the BGR frame to the mask size, packs it as planar RGB floats and runs
 * the session. It then scans the lane-line mask between calibrated rows, fits one line per side,
 * and drops fits that fail the side and width checks. The two tracks and the evaluator keep state
 * across frames until reset clears them. The input buffer, mask array and Mat are reused on every
 * call.
 */
package com.valbenex.app.adas

import ai.onnxruntime.OnnxTensor
import android.content.Context
import kotlin.math.abs
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * TwinLiteNet neural lane detector.
 *
 * The model yields a drivable-area mask and a lane-line mask. The ego lane
 * boundaries are fitted from the lane-line mask, checked for plausibility,
 * smoothed over time and evaluated for lane departure. The drivable-area mask
 * is passed through with the result.
 */
class NeuralLaneDetector(context: Context) : AutoCloseable {
    companion object {
        const val MASK_W = 320
        const val MASK_H = 192
    }

    private val session = OrtModels.createSession(context, "models/twinlite_192x320.onnx", 2)
    private val inputName = session.inputNames.first()
    private val input = OrtModels.directFloatBuffer(3 * MASK_W * MASK_H)
    private val small = Mat()
    private val pixels = ByteArray(3 * MASK_W * MASK_H)
    private val laneMask = ByteArray(MASK_W * MASK_H)
    private val evaluator = DepartureEvaluator()
    private val leftTrack = LaneTrack()
    private val rightTrack = LaneTrack()

    fun process(bgr: Mat, cal: LaneCalibration, sensitivity: Int): NeuralLaneOutput {
        Imgproc.resize(bgr, small, Size(MASK_W.toDouble(), MASK_H.toDouble()), 0.0, 0.0, Imgproc.INTER_AREA)
        small.get(0, 0, pixels)
        input.rewind()
        for (c in 0..2) {
            // Reading channel 2 − c reverses OpenCV's BGR byte order, so plane 0 takes the third
            // byte of each pixel and the planes come out R, G, B.
            var s = 2 - c
            for (i in 0 until MASK_W * MASK_H) {
                // The `and 0xFF` undoes Kotlin's signed bytes before scaling 0..255 to 0..1.
                input.put((pixels[s].toInt() and 0xFF) / 255f)
                s += 3
            }
        }
        // Rewinding again lets the tensor read the buffer from position zero.
        input.rewind()

        var drivable: ByteArray? = null
        OnnxTensor.createTensor(
            OrtModels.env,
            input,
            longArrayOf(1L, 3L, MASK_H.toLong(), MASK_W.toLong()),
        ).use { tensor ->
            session.run(mapOf(inputName to tensor)).use { result ->
                (result.get(1) as OnnxTensor).byteBuffer.get(laneMask)
                // The drivable mask gets a fresh array because it leaves in the returned output.
                val bs = ByteArray(MASK_W * MASK_H)
                (result.get(0) as OnnxTensor).byteBuffer.get(bs)
                drivable = bs
            }
        }

        // Calibration fractions become mask rows; for example, drawTop 0.5 gives row 96.
        val yTop = (MASK_H * cal.drawTop).toInt().coerceIn(0, MASK_H - 1)
        // yHood stays at least yTop + 1, so the scan covers at least one row.
        val yHood = (MASK_H * cal.hood).toInt().coerceIn(yTop + 1, MASK_H)
        // cx stays off both edges so each side's search starts inside the row.
        val cx = (MASK_W * cal.centerX).toInt().coerceIn(1, MASK_W - 2)

        val ego = egoLane(yTop, yHood, cx)
        val leftPx = ego.first
        val rightPx = ego.second

        // Converts a fit in mask pixels (x = a·y + b) into normalised image coordinates.
        fun norm(px: FloatArray?): FloatArray? =
            px?.let { floatArrayOf(it[0] * MASK_H / MASK_W, it[1] / MASK_W) }

        // Slopes scale by H/W and offsets by 1/W; for example, x = 0.5·y + 100 becomes [0.3,
        // 0.3125].
        val left = norm(leftPx)?.takeIf { plausibleSide(it, true, cal) }
        val right = norm(rightPx)?.takeIf { plausibleSide(it, false, cal) }
        // If the pair fails the width check, both sides are discarded, not just one.
        val pair = if (saneWidth(left, right, cal)) Pair(left, right) else Pair<FloatArray?, FloatArray?>(null, null)

        val lk = leftTrack.update(pair.first, cal)
        val rk = rightTrack.update(pair.second, cal)
        val leftLine = lk?.toLaneLine(cal)
        val rightLine = rk?.toLaneLine(cal)

        val (off, dep) = evaluator.evaluate(leftLine, rightLine, sensitivity, cal.centerX)
        return NeuralLaneOutput(LaneResult(leftLine, rightLine, off, dep), drivable)
    }

    /**
     * Every third row, takes the nearest lane-mask pixel left and right of the centre
     * and fits a straight line through each side.
     */
    private fun egoLane(yTop: Int, yHood: Int, cx: Int): Pair<FloatArray?, FloatArray?> {
        val lx = ArrayList<Float>(); val ly = ArrayList<Float>()
        val rx = ArrayList<Float>(); val ry = ArrayList<Float>()
        var y = yTop
        while (y < yHood) {
            val row = y * MASK_W
            var x = cx - 1
            // The search walks left from cx − 1 to the first nonzero mask byte; x = −1 means this
            // row has no left sample.
            while (x >= 0 && laneMask[row + x].toInt() == 0) x--
            if (x >= 0) { lx.add(x.toFloat()); ly.add(y.toFloat()) }
            x = cx
            // The right search starts at cx itself, so the centre column counts only for the right
            // side.
            while (x < MASK_W && laneMask[row + x].toInt() == 0) x++
            if (x < MASK_W) { rx.add(x.toFloat()); ry.add(y.toFloat()) }
            y += 3
        }
        // A side needs at least 8 samples spanning a third of the scanned height; for example,
        // rows 96 to 180 need a span of 28.
        val needed = (yHood - yTop) / 3f
        fun enough(ys: List<Float>) = ys.size >= 8 && ((ys.maxOrNull() ?: 0f) - (ys.minOrNull() ?: 0f)) >= needed
        val left = if (enough(ly)) fitRobust(lx, ly) else null
        val right = if (enough(ry)) fitRobust(rx, ry) else null
        return Pair(left, right)
    }

    /** Fit x = a·y + b, then refit after rejecting outliers. */
    private fun fitRobust(xs: List<Float>, ys: List<Float>): FloatArray? {
        val first = fit(xs, ys) ?: return null
        val fx = ArrayList<Float>(); val fy = ArrayList<Float>()
        for (i in xs.indices) {
            val resid = abs(xs[i] - (first[0] * ys[i] + first[1]))
            // Points more than 12 px off the first fit are dropped; the refit still needs 5
            // survivors.
            if (resid < 12f) { fx.add(xs[i]); fy.add(ys[i]) }
        }
        return fit(fx, fy)
    }

    private fun fit(xs: List<Float>, ys: List<Float>): FloatArray? {
        val n = xs.size
        if (n < 5) return null
        var sy = 0.0; var sx = 0.0; var syy = 0.0; var syx = 0.0
        for (i in 0 until n) { sy += ys[i]; sx += xs[i]; syy += ys[i] * ys[i]; syx += xs[i] * ys[i] }
        // This is least squares of x on y; denom is zero when all samples share one row.
        val denom = n * syy - sy * sy
        if (abs(denom) < 1e-6) return null
        val a = (n * syx - sx * sy) / denom
        val b = (sx - a * sy) / n
        return floatArrayOf(a.toFloat(), b.toFloat())
    }

    fun reset() { evaluator.reset(); leftTrack.reset(); rightTrack.reset() }
    /**
     * Releases the native session and the Mat.
     */
    override fun close() { session.close(); small.release() }
}
