package com.valbenex.app.adas

/**
 * Per-lane temporal tracking of a lane fit.
 *
 * Policy here: (1) a fit that deviates too far from the tracked line at the
 * hood or at the draw top is treated as an outlier; (2) an established lane is
 * held for a few "miss" frames instead of vanishing; (3) accepted fits blend
 * through a fixed-fraction EMA.
 */
class LaneTrack(
    private val confirm: Int = 3,
    private val maxMisses: Int = 6,
    private val k: Float = 0.25f,
) {
    private var value: FloatArray? = null
    private var candidate: FloatArray? = null
    private var hits = 0
    private var misses = 0
    private var outliers = 0
    private var shown = false

    /** @return the line to draw, or null. */
    fun update(fit: FloatArray?, cal: LaneCalibration): FloatArray? {
        // A missing fit counts as a miss, so a shown line is held until maxMisses is exceeded.
        if (fit == null) return miss()

        // Gate on the deviation from the tracked line at the hood and at the draw top.
        val existing = value
        if (existing != null) {
            val hx = Math.abs(xAt(fit, cal.hood) - xAt(existing, cal.hood))
            val mx = Math.abs(xAt(fit, cal.drawTop) - xAt(existing, cal.drawTop))
            // Thresholds are in the same units as xAt, so the hood tolerates more drift than the
            // draw top.
            if (hx > 0.08f || mx > 0.05f) {
                // Three consecutive outliers that agree with each other at the
                // hood are taken as a real shift and accepted.
                val prev = candidate
                // Agreement is judged against the previous outlier, not the tracked line, so a
                // steady jump builds up while scattered noise restarts the count at 1.
                val agree = prev != null && Math.abs(xAt(fit, cal.hood) - xAt(prev, cal.hood)) < 0.05f
                outliers = if (agree) outliers + 1 else 1
                candidate = fit
                if (outliers >= 3) {
                    value = fit; candidate = null; outliers = 0; misses = 0
                    // An accepted jump replaces the value outright with no blending and does not
                    // count towards confirmation.
                    return if (shown) fit else null
                }
                return miss()
            }
        }

        outliers = 0; candidate = null; misses = 0
        value = if (existing == null) fit
                else FloatArray(2) { i -> existing[i] + (fit[i] - existing[i]) * k }
        hits++
        if (hits >= confirm) shown = true
        return if (shown) value else null
    }

    private fun miss(): FloatArray? {
        misses++
        if (!shown) hits = 0
        // With maxMisses = 6 the seventh consecutive miss clears the track, and that call returns
        // null.
        if (misses > maxMisses) reset()
        return if (shown) value else null
    }

    private fun xAt(f: FloatArray, y: Float) = f.xAt(y)

    fun reset() {
        value = null; candidate = null; shown = false
        hits = 0; misses = 0; outliers = 0
    }
}
