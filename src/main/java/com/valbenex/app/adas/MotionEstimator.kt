package com.valbenex.app.adas

import kotlin.math.abs

/**
 * Cheap frame-difference "is the car still?" signal for the ADAS layer.
 *
 * Returns how long the car has been still (0 while moving).
 *
 * Method: mean absolute luma difference on a sparse grid sampled as ratios of
 * the frame size: two column bands (2–24 % and 76–98 %) over rows 58–94 %,
 * 16×8 samples per band, at most every 400 ms. The difference is smoothed with
 * an EMA; below a 5-unit mean difference the car counts as still.
 */
class MotionEstimator {
    private var prev: IntArray? = null
    private var prevMs = 0L
    private var stillSinceMs = 0L
    private var ema = 10f // assume moving until the first frame-diff says otherwise

    fun update(yuv: ByteArray, w: Int, h: Int, nowMs: Long): Long {
        // Sample at most every 400 ms; in between report the current still time.
        if (nowMs - prevMs < 400L) return if (stillSinceMs > 0) nowMs - stillSinceMs else 0L
        // 2 bands of 8 rows and 16 columns make 256 samples, matching the divisor below.
        val cur = IntArray(256)
        var k = 0
        for (yf in floatArrayOf(0.02f, 0.76f)) for (j in 0 until 8) {
            // Rows run from 58 % to 94 % of the height in 8 evenly spaced steps.
            val y = ((j * 0.36f / 7 + 0.58f) * (h - 1)).toInt()
            for (i in 0 until 16) {
                val x = ((i * 0.22f / 15 + yf) * (w - 1)).toInt()
                // Indexes the luma plane, so it must hold at least w by h bytes laid out row by
                // row.
                cur[k++] = yuv[y * w + x].toInt() and 0xFF
            }
        }
        val p = prev
        if (p != null) {
            var sum = 0L
            for (i in cur.indices) sum += abs(cur[i] - p[i])
            val diff = sum / 256f
            // Each new difference carries half the weight; the first frame only seeds prev.
            ema = 0.5f * ema + 0.5f * diff
        }
        prev = cur
        prevMs = nowMs
        if (ema < STILL_DIFF) {
            // Still time counts from the first sample whose smoothed difference fell below the
            // threshold.
            if (stillSinceMs == 0L) stillSinceMs = nowMs
        } else {
            stillSinceMs = 0L
        }
        return if (stillSinceMs > 0L) nowMs - stillSinceMs else 0L
    }

    /**
     * Resetting ema to 10 makes the estimator assume movement again.
     */
    fun reset() { prev = null; stillSinceMs = 0L; ema = 10f }

    companion object {
        private const val STILL_DIFF = 5f
    }
}
