/*
 * Draws a driver-assistance overlay on the camera preview from one AdasState per composition.
 * AdasOverlay decides the hazard state and base color, caches a tinted bitmap built from the
 * drivable mask, and runs a looping alpha animation. Its Canvas then paints either the mask or a
 * fallback lane polygon, then the two lane lines, then one bracket per detection. Lane and
 * detection coordinates are multiplied by the canvas width and height at draw time.
 */
package com.valbenex.app.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.valbenex.app.adas.AdasState
import com.valbenex.app.adas.Departure
import com.valbenex.app.adas.Detection
import com.valbenex.app.adas.LaneLine
import com.valbenex.app.adas.LaneResult
import com.valbenex.app.adas.NeuralLaneDetector.Companion.MASK_H
import com.valbenex.app.adas.NeuralLaneDetector.Companion.MASK_W
import com.valbenex.app.adas.ObjectKind
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

val PersonColor = dvrRed
val VehicleColor = Color(0xFF2F80FF)   // blue
val AnimalColor = dvrYellow

/**
 * The ADAS live overlay, drawn straight onto the camera preview:
 *  - lane lines + drivable-area mask (green when cruising, red when departing)
 *  - brackets around detected people / vehicles / animals, with a pulsing
 *    treatment for targets flagged as hazards.
 * [showLines] / [showBoxes] are the driver's two independent on-screen toggles.
 * Coordinates are normalized so this maps onto any preview size.
 */
@Composable
fun AdasOverlay(
    adas: AdasState,
    showLines: Boolean,
    showBoxes: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returning early emits no Canvas at all, so nothing is drawn or animated until both flags are
    // true.
    if (!adas.enabled || !adas.running) return
    val laneOn = adas.laneRunning
    val lane: LaneResult = adas.lane
    // A departure turns the overlay to the hazard color only when the system is armed; an unarmed
    // departure still draws in the normal color.
    val hasHazard = lane.departure != Departure.NONE && adas.armed
    val base = if (hasHazard) DvrRed else DvrGreen
    // The ByteArray key compares by identity, so the bitmap is rebuilt only when a new mask array
    // arrives or the hazard state flips, not when bytes change inside the same array.
    val maskBitmap = remember(adas.drivable, hasHazard) {
        adas.drivable?.let { maskToBitmap(it, if (hasHazard) 0x55FF3B30 else 0x4434C759) }
    }
    // Pulse the hazard boxes' alpha.
    val pulse = rememberInfiniteTransition(label = "hazard")
    // Reverse repeat takes alpha from 1 down to 0.25 in 350 ms and back again, a 700 ms cycle;
    // only hazard detections use it.
    val alpha by pulse.animateFloat(
        initialValue = 1f, targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(350, easing = LinearEasing), RepeatMode.Reverse),
        label = "hazard_alpha",
    )

    Box(modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            // Lane lines + drivable region, only while lane detection is running.
            if (showLines && laneOn) {
                // Drivable region first (under the lines).
                maskBitmap?.let {
                    // The low-resolution bitmap is stretched over the whole canvas, and the
                    // destination size truncates the float dimensions to whole pixels.
                    drawImage(it, srcOffset = IntOffset.Zero,
                        srcSize = IntSize(it.width, it.height),
                        dstOffset = IntOffset.Zero, dstSize = IntSize(w.toInt(), h.toInt()))
                }
                val L = lane.left
                val R = lane.right
                // The filled polygon is a fallback, used only when there is no mask bitmap and
                // both lines are present; its corners go down one line and back up the other so
                // the outline does not cross itself.
                if (maskBitmap == null && L != null && R != null) {
                    val poly = Path().apply {
                        moveTo(L.x1 * w, L.y1 * h); lineTo(L.x2 * w, L.y2 * h)
                        lineTo(R.x2 * w, R.y2 * h); lineTo(R.x1 * w, R.y1 * h); close()
                    }
                    drawPath(poly, base.copy(alpha = 0.22f))
                }
                // Either line may be null and is then skipped, so a single detected line still
                // draws.
                drawLaneLine(base, w, h, L)
                drawLaneLine(base, w, h, R)
            }

            // Detected targets
            if (showBoxes) adas.detections.forEach { d -> drawTargetBox(d, if (d.hazard) alpha else 1f) }
        }
    }
}

private fun DrawScope.drawLaneLine(color: Color, w: Float, h: Float, line: LaneLine?) {
    if (line == null) return
    drawLine(color, Offset(line.x1 * w, line.y1 * h), Offset(line.x2 * w, line.y2 * h),
        strokeWidth = 10f, cap = StrokeCap.Round)
}

private fun DrawScope.drawTargetBox(d: Detection, alpha: Float) {
    val w = size.width; val h = size.height
    // The when covers every ObjectKind, so it can serve as an expression; the caller's alpha is
    // applied on top of each kind's color.
    val base = when (d.kind) {
        ObjectKind.PERSON -> PersonColor
        ObjectKind.VEHICLE -> VehicleColor
        ObjectKind.ANIMAL -> AnimalColor
        ObjectKind.TRAFFIC_LIGHT -> Color.White
    }.copy(alpha = alpha)

    val x1 = d.x1 * w; val y1 = d.y1 * h; val x2 = d.x2 * w; val y2 = d.y2 * h
    val stroke = if (d.hazard) 8f else 5f
    // Arm length is 28% of the box's shorter side, at least 12 px: a 200×100 px box gives 28 px,
    // while a 30×20 box gives 5.6, raised to 12.
    val len = (min(x2 - x1, y2 - y1) * 0.28f).coerceAtLeast(12f)

    // The signs of dx and dy point both arms of each corner toward the box interior.
    fun corner(cx: Float, cy: Float, dx: Float, dy: Float) {
        drawLine(base, Offset(cx, cy), Offset(cx + dx, cy), stroke, StrokeCap.Round)
        drawLine(base, Offset(cx, cy), Offset(cx, cy + dy), stroke, StrokeCap.Round)
    }
    corner(x1, y1, len, len)          // top-left
    corner(x2, y1, -len, len)         // top-right
    corner(x1, y2, len, -len)         // bottom-left
    corner(x2, y2, -len, -len)        // bottom-right

    // Small crosshair at the box center.
    val cx = (x1 + x2) / 2f; val cy = (y1 + y2) / 2f
    // For example, len 28 gives a tick of 9.8 px, and len 12 gives 4.2, raised to 6.
    val tick = (len * 0.35f).coerceIn(6f, 18f)
    drawLine(base, Offset(cx - tick, cy), Offset(cx + tick, cy), stroke * 0.6f, StrokeCap.Round)
    drawLine(base, Offset(cx, cy - tick), Offset(cx, cy + tick), stroke * 0.6f, StrokeCap.Round)
}

/** Convert the low-res class mask into a green (driving) / red (departing) bitmap. */
private fun maskToBitmap(mask: ByteArray, argb: Int): ImageBitmap {
    // The new array starts all zero, which is fully transparent, and only nonzero mask bytes
    // receive the tint; taking the smaller size stops a short mask from overrunning and ignores
    // any extra bytes.
    val pixels = IntArray(MASK_W * MASK_H)
    val n = min(mask.size, pixels.size)
    for (i in 0 until n) if (mask[i] != 0.toByte()) pixels[i] = argb
    // Pixels are read row by row with a stride of MASK_W.
    return Bitmap.createBitmap(pixels, MASK_W, MASK_H, Bitmap.Config.ARGB_8888).asImageBitmap()
}
