package com.valbenex.app.adas

import kotlin.math.abs

/** Evaluate x = m*y + b at normalized image row [y]. */
fun FloatArray.xAt(y: Float): Float = this[0] * y + this[1]

/**
 * Only credible lines for one side are tracked: the slope must have the side's sign and be
 * neither too flat nor too steep, the line must pass near the centre line at the horizon, and
 * its x at the hood must lie within the side's range.
 */
fun plausibleSide(fit: FloatArray, left: Boolean, cal: LaneCalibration): Boolean {
    val slope = fit[0]
    // In image coordinates x = m*y + b, so a left line, which moves left going down, has a
    // negative m.
    if (left && slope > -0.25f) return false
    if (!left && slope < 0.25f) return false
    if (abs(slope) > 5f) return false
    // Lines must pass within 0.16 of the width from the centre line at the horizon, consistent
    // with convergence to a vanishing point.
    if (abs(fit.xAt(cal.horizon) - cal.centerX) > 0.16f) return false
    val bottom = fit.xAt(cal.hood)
    // The hood-row range extends beyond the frame on the outer side, because lane lines may exit
    // the image edge.
    return if (left) bottom in -0.8f..(cal.centerX + 0.15f)
    else bottom in (cal.centerX - 0.15f)..1.8f
}

fun FloatArray.toLaneLine(cal: LaneCalibration): LaneLine =
    LaneLine(xAt(cal.hood), cal.hood, xAt(cal.drawTop), cal.drawTop)

/**
 * A real lane pair is between 25% and 160% of the frame width apart at the hood and still
 * separated at the draw top. A single or missing side always passes.
 */
fun saneWidth(l: FloatArray?, r: FloatArray?, cal: LaneCalibration): Boolean {
    if (l == null || r == null) return true
    val atBottom = r.xAt(cal.hood) - l.xAt(cal.hood)
    val atTop = r.xAt(cal.drawTop) - l.xAt(cal.drawTop)
    // atTop > 0.02 rejects pairs that cross or touch below the draw top.
    return atBottom in 0.25f..1.60f && atTop > 0.02f
}
