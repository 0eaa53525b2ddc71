package com.valbenex.app.adas

import com.valbenex.app.data.AdasSettings

/**
 * Fractions of frame height/width — no fixed pixel coordinates, so one calibration serves any
 * frame resolution. Expresses where the horizon, the hood/bumper edge, and the car's centre
 * line sit.
 */
data class LaneCalibration(
    val horizon: Float,
    val centerX: Float,
    val hood: Float,
) {
    /** Top of the drawn lane lines — 20% of the way from the horizon down to the hood. */
    val drawTop: Float get() = horizon + (hood - horizon) * 0.20f

    companion object {
        fun from(s: AdasSettings) = LaneCalibration(
            horizon = s.horizonPercent.coerceIn(20, 80) / 100f,
            centerX = s.centerXPercent.coerceIn(20, 80) / 100f,
            hood = s.hoodPercent.coerceIn(55, 100) / 100f,
        ).let {
            // The mask needs a usable wedge above the hood edge; keep at least ~15% frame height.
            if (it.hood <= it.horizon + 0.15f) it.copy(hood = (it.horizon + 0.15f).coerceAtMost(1f)) else it
        }
    }
}
