package com.valbenex.app.adas

/**
 * Drivable corridor at image row [y]: preferably between the detected lane lines (their x at
 * that row). Otherwise a virtual strip around the car's forward axis ([centerX], calibration)
 * that gets WIDER toward the car — near the horizon the corridor nearly hugs the axis.
 */
fun corridorAt(
    y: Float,
    lane: LaneResult?,
    horizon: Float = 0.50f,
    centerX: Float = 0.50f,
): Pair<Float, Float> {
    val left = lane?.left
    val right = lane?.right
    if (left != null && right != null) {
        val l = lineXAt(y, left)
        val r = lineXAt(y, right)
        // The 0.05 minimum width rejects lane pairs that have nearly merged at this row, which
        // would make a degenerate corridor; such rows fall back to the virtual strip.
        if (l < r && r - l > 0.05f) return l to r
    }
    // depth is 0 at the horizon and 1 at the frame bottom; e.g. horizon 0.50, y 0.75 gives depth
    // 0.5 and half-width 0.165.
    val depth = ((y - horizon) / (1f - horizon)).coerceIn(0f, 1f)
    val half = 0.05f + 0.23f * depth   // 0.28 half-width at the bottom, 0.05 at the horizon
    return (centerX - half) to (centerX + half)
}

private fun lineXAt(y: Float, line: LaneLine): Float {
    // A horizontal segment has no defined row interpolation, so its first endpoint's x is used at
    // every row.
    val t = if (line.y1 == line.y2) 0f else (y - line.y1) / (line.y2 - line.y1)
    return line.x1 + (line.x2 - line.x1) * t
}

/** Closest confident vehicle (lowest box bottom) whose centre lies inside the corridor. */
fun leadVehicle(
    dets: List<Detection>,
    lane: LaneResult?,
    cal: LaneCalibration,
): Detection? = dets
    .filter {
        // The box bottom must lie between just below the horizon and just past the hood edge, so
        // boxes floating in the sky or on the hood are skipped.
        it.kind == ObjectKind.VEHICLE && it.score >= 0.45f &&
            it.y2 > cal.horizon + 0.04f && it.y2 < cal.hood + 0.02f &&
            // Top not far above the horizon, and not nearly frame-wide.
            it.y1 > cal.horizon - 0.25f && (it.x2 - it.x1) < 0.80f
    }
    .filter {
        val center = (it.x1 + it.x2) / 2f
        // The corridor is taken at the box bottom, where the vehicle meets the road, not at its
        // centre row.
        val (l, r) = corridorAt(it.y2, lane, cal.horizon, cal.centerX)
        center in l..r
    }
    .maxByOrNull { it.y2 }

/** One physical object = boxes overlapping with IoU above 0.25. */
fun sameObject(a: Detection, b: Detection): Boolean {
    val ix = (minOf(a.x2, b.x2) - maxOf(a.x1, b.x1)).coerceAtLeast(0f)
    val iy = (minOf(a.y2, b.y2) - maxOf(a.y1, b.y1)).coerceAtLeast(0f)
    val inter = ix * iy
    // union > 0 guards against division by zero when both boxes are degenerate.
    val union = (a.x2 - a.x1) * (a.y2 - a.y1) + (b.x2 - b.x1) * (b.y2 - b.y1) - inter
    return union > 0 && inter / union > 0.25f
}
