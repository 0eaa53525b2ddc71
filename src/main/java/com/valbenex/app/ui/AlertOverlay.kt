/*
 * Draws the driving-assist overlay in Compose: a large centred pop-up glyph for a short-lived
 * alert, and a stack of road signs above a speed-camera badge. CenterAlert keeps the latest alert
 * in local state, shows it until its untilMs with the wait clamped to 0.5–5 s, and draws it
 * through drawAlertGlyph on a translucent black disc. SignsPanel rebuilds from SignState and
 * SpeedCamState on each recomposition and composes SpeedLimitSign, NoOvertakingSign and a camera
 * badge that blinks while overspeed is set. Every icon is vector-drawn with sizes taken as
 * fractions of its canvas, and carRear and cameraGlyph are shared by the pop-up glyphs and the
 * signs.
 */
package com.valbenex.app.ui

import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbenex.app.adas.SignState
import com.valbenex.app.alerts.AlertKind
import com.valbenex.app.alerts.VisualAlert
import com.valbenex.app.speedcam.SpeedCamState
import kotlinx.coroutines.delay

/**
 * Both alphas are below 1, so content behind the pop-up disc and glyph stays partly visible.
 */
private const val ALERT_FILL_ALPHA = 0.30f
private const val ALERT_GLYPH_ALPHA = 0.85f

/** Центральный всплывающий предупредительный знак, ~46% меньшей стороны экрана. */
@Composable
fun CenterAlert(alert: VisualAlert?, modifier: Modifier = Modifier) {
    // shown is never reset to null, so the exit fade still has the last alert to draw after
    // visible turns false.
    var shown by remember { mutableStateOf<VisualAlert?>(null) }
    var visible by remember { mutableStateOf(false) }

    // Keyed on seq, so a new sequence number restarts the effect and cancels any pending delay. A
    // new alert object with the same seq does not restart it.
    LaunchedEffect(alert?.seq) {
        // Time left on the elapsed-realtime clock; a null alert gives 0 minus now, which is
        // negative and takes the else branch.
        val remaining = (alert?.untilMs ?: 0L) - SystemClock.elapsedRealtime()
        if (alert != null && remaining > 0) {
            shown = alert
            visible = true
            // The wait is clamped: 200 ms left still shows for 500 ms, and 12000 ms left shows for
            // only 5000 ms.
            delay(remaining.coerceIn(500, 5000))
            visible = false
        } else {
            // An expired or null alert hides the glyph at once but keeps shown, so it fades out.
            visible = false
        }
    }

    BoxWithConstraints(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The glyph takes 46% of the smaller side; for a 400×800 dp box that is 184 dp.
        val size = minOf(maxWidth, maxHeight) * 0.46f
        AnimatedVisibility(
            visible = visible && shown != null,
            enter = fadeIn() + scaleIn(initialScale = 0.8f),
            exit = fadeOut(),
        ) {
            // The delegated state property can't be smart-cast, so it is copied to a local; a null
            // value draws nothing.
            val current = shown ?: return@AnimatedVisibility
            Canvas(Modifier.size(size)) {
                drawCircle(Color.Black.copy(alpha = ALERT_FILL_ALPHA))
                drawAlertGlyph(this, current.kind, Color.White.copy(alpha = ALERT_GLYPH_ALPHA))
            }
        }
    }
}

/**
 * Стек: дорожные знаки 92 dp + плашка камеры.
 * Плашка скрыта, если камеры впереди нет, и мигает красным при превышении.
 */
@Composable
fun SignsPanel(signs: SignState, cams: SpeedCamState, modifier: Modifier = Modifier) {
    // Alpha runs 1 → 0.3 over 400 ms and back, an 800 ms blink cycle. It is created on every
    // composition, but its value is used only by an overspeeding badge.
    val blink = rememberInfiniteTransition("over").animateFloat(
        initialValue = 1f, targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(400, easing = LinearEasing), RepeatMode.Reverse),
        label = "over_alpha",
    )
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The no-overtaking sign sits left of the speed limit; if neither is set the row is
            // empty.
            if (signs.noOvertaking) NoOvertakingSign(92.dp)
            signs.speedLimit?.let { SpeedLimitSign(it, 92.dp) }
        }
        // Read into a local once, so the null check smart-casts for the badge below.
        val ahead = cams.ahead
        if (ahead != null) {
            // Overspeed gives a red background at 0.85 alpha plus the blink; otherwise the
            // background is black at 0.6.
            val bg = if (ahead.overspeed) dvrRed else Color.Black
            // clip comes before background, so the fill is rounded; alpha comes first, so the
            // blink fades the whole badge and its content.
            Row(
                modifier = Modifier
                    .alpha(if (ahead.overspeed) blink.value else 1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(bg.copy(alpha = if (ahead.overspeed) 0.85f else 0.6f))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Canvas(Modifier.size(44.dp, 30.dp)) {
                    // The glyph is as wide as the 44 dp canvas and half that tall; the 30 dp min
                    // dimension gives a 2.4 dp stroke.
                    cameraGlyph(this, center.x, center.y, size.width, Color.White, size.minDimension * 0.08f)
                }
                Text("${roundDist(ahead.distanceM)} м", color = Color.White,
                    fontSize = 26.sp, fontWeight = FontWeight.Bold)
                // The camera's limit sign appears only when maxSpeed is known.
                ahead.maxSpeed?.let { SpeedLimitSign(it, 52.dp) }
            }
        }
    }
}

/**
 * Integer division truncates: 237 m → 200, 87 m → 80, and 9 m → 0.
 */
private fun roundDist(m: Int): Int = if (m >= 100) (m / 50) * 50 else (m / 10) * 10

/** Дорожный знак ограничения скорости — белый круг, чёрная цифра. */
@Composable
fun SpeedLimitSign(kmh: Int, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The ring is 12% of the diameter. The radius is cut by half the ring because the
            // stroke is centred on the path; for 92 dp that is a 40.48 dp radius, so the outer
            // edge meets 46 dp.
            val ring = this.size.minDimension * 0.12f
            drawCircle(dvrRed, radius = this.size.minDimension / 2f - ring / 2f, style = Stroke(ring))
        }
        Text(
            text = "$kmh",
            color = Color.Black,
            fontSize = (size.value * (if (kmh >= 100) 0.34f else 0.42f)).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Знак «Обгон запрещён» — белый круг с красной каймой, чёрные машины. */
@Composable
fun NoOvertakingSign(size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val s = this.size.minDimension
            val ring = s * 0.12f
            drawCircle(dvrRed, radius = s / 2f - ring / 2f, style = Stroke(ring))
            // Each car is 22% of the sign wide, and the centres are 26% apart, leaving a 4% gap
            // between the cars.
            carRear(this, center.x - s * 0.13f, center.y, s * 0.22f, Color.Black)
            carRear(this, center.x + s * 0.13f, center.y, s * 0.22f, Color.Black)
        }
    }
}

/**
 * Every coordinate is a fraction of s, the smaller canvas side, measured from the centre, so
 * glyphs keep their proportions on non-square canvases. The stroke is 4.5% of s.
 */
internal fun drawAlertGlyph(scope: DrawScope, kind: AlertKind, c: Color) {
    val s = minOf(scope.size.width, scope.size.height)
    val cx = scope.size.width / 2f
    val cy = scope.size.height / 2f
    val stroke = s * 0.045f
    // Kinds without a branch fall to else and draw nothing.
    when (kind) {
        AlertKind.PEDESTRIAN -> {
            scope.drawCircle(c, s * 0.06f, Offset(cx, cy - s * 0.24f))
            scope.drawLine(c, Offset(cx, cy - s * 0.15f), Offset(cx, cy + s * 0.08f), stroke * 1.4f, StrokeCap.Round)
            scope.drawLine(c, Offset(cx, cy - s * 0.10f), Offset(cx - s * 0.12f, cy + s * 0.02f), stroke, StrokeCap.Round)
            scope.drawLine(c, Offset(cx, cy - s * 0.10f), Offset(cx + s * 0.12f, cy - s * 0.02f), stroke, StrokeCap.Round)
            scope.drawLine(c, Offset(cx, cy + s * 0.08f), Offset(cx - s * 0.12f, cy + s * 0.30f), stroke, StrokeCap.Round)
            scope.drawLine(c, Offset(cx, cy + s * 0.08f), Offset(cx + s * 0.12f, cy + s * 0.30f), stroke, StrokeCap.Round)
        }
        AlertKind.ANIMAL -> {
            scope.drawOval(c, Offset(cx - s * 0.13f, cy - s * 0.02f), Size(s * 0.26f, s * 0.22f))
            for ((dx, dy) in listOf(-0.17f to -0.12f, -0.06f to -0.20f, 0.06f to -0.20f, 0.17f to -0.12f)) {
                // Subtracting stroke (0.045s) is half the 0.09s toe width, and the 0.06s shift is
                // half its height, so each toe oval is centred on its (dx, dy) point above the
                // pad.
                scope.drawOval(c, Offset(cx + dx * s - stroke, cy + dy * s - s * 0.06f), Size(s * 0.09f, s * 0.12f))
            }
        }
        AlertKind.COLLISION -> {
            carRear(scope, cx, cy + s * 0.08f, width = s * 0.42f, color = c)
            scope.drawLine(c, Offset(cx, cy - s * 0.34f), Offset(cx, cy - s * 0.20f), stroke * 1.3f, StrokeCap.Round)
            scope.drawCircle(c, stroke * 0.8f, Offset(cx, cy - s * 0.14f))
        }
        AlertKind.OVERSPEED -> {
            val r = s * 0.28f
            // Angles run clockwise from 3 o'clock, so the 160°–20° sweep passes over the top and
            // leaves a gap at the bottom, like a gauge.
            scope.drawArc(c, startAngle = 160f, sweepAngle = 220f, useCenter = false,
                topLeft = Offset(cx - r, cy - r), size = Size(r * 2, r * 2),
                style = Stroke(stroke, cap = StrokeCap.Round))
            // Screen y grows downward, so −35° has a negative sine and points the needle up and to
            // the right, at 0.85 of the radius.
            val a = Math.toRadians(-35.0)
            scope.drawLine(c, Offset(cx, cy), Offset(cx + (r * 0.85f * kotlin.math.cos(a)).toFloat(),
                cy + (r * 0.85f * kotlin.math.sin(a)).toFloat()), stroke * 1.2f, StrokeCap.Round)
            scope.drawCircle(c, stroke, Offset(cx, cy))
        }
        AlertKind.LOCKED -> {
            val bw = s * 0.34f; val bh = s * 0.26f
            val r = bw * 0.32f
            // The arc's bounds are 2.2r tall and start 1.1r above the body top, so its upper
            // half-ellipse forms the shackle rising from the body's top edge.
            scope.drawRoundRect(c, Offset(cx - bw / 2, cy - bh * 0.2f), Size(bw, bh), CornerRadius(s * 0.03f))
            scope.drawArc(c, startAngle = 180f, sweepAngle = 180f, useCenter = false,
                topLeft = Offset(cx - r, cy - bh * 0.2f - r * 1.1f), size = Size(r * 2, r * 2.2f),
                style = Stroke(stroke * 1.2f))
        }
        // The camera is raised 0.06s and is half of s wide.
        AlertKind.SPEED_CAMERA -> cameraGlyph(scope, cx, cy - s * 0.06f, s * 0.5f, c, stroke)
        AlertKind.NO_OVERTAKING -> { carRear(scope, cx - s * 0.13f, cy, s * 0.22f, c); carRear(scope, cx + s * 0.13f, cy, s * 0.22f, c) }
        AlertKind.LANE_LEFT, AlertKind.LANE_RIGHT -> {
            // dir mirrors the glyph: for LANE_LEFT the dashes sit right of centre at +0.16s and
            // the arrow points left to −0.28s.
            val dir = if (kind == AlertKind.LANE_LEFT) -1f else 1f
            for (i in 0..2) {
                // The dashes are 0.12s long, 0.22s apart, and run from −0.30s down to +0.26s.
                val y = cy - s * 0.30f + i * s * 0.22f
                scope.drawLine(c, Offset(cx - dir * s * 0.16f, y), Offset(cx - dir * s * 0.16f, y + s * 0.12f), stroke, StrokeCap.Round)
            }
            val tip = Offset(cx + dir * s * 0.28f, cy)
            scope.drawLine(c, Offset(cx - dir * s * 0.02f, cy), tip, stroke * 1.3f, StrokeCap.Round)
            // Each barb runs back 0.12s from the tip and 0.11s up or down.
            scope.drawLine(c, tip, Offset(tip.x - dir * s * 0.12f, cy - s * 0.11f), stroke * 1.3f, StrokeCap.Round)
            scope.drawLine(c, tip, Offset(tip.x - dir * s * 0.12f, cy + s * 0.11f), stroke * 1.3f, StrokeCap.Round)
        }
        AlertKind.GO -> {
            // стрелка вверх
            val top = Offset(cx, cy - s * 0.30f)
            scope.drawLine(c, Offset(cx, cy + s * 0.28f), top, stroke * 1.5f, StrokeCap.Round)
            scope.drawLine(c, top, Offset(cx - s * 0.15f, cy - s * 0.14f), stroke * 1.5f, StrokeCap.Round)
            scope.drawLine(c, top, Offset(cx + s * 0.15f, cy - s * 0.14f), stroke * 1.5f, StrokeCap.Round)
        }
        else -> {}
    }
}

internal fun carRear(scope: DrawScope, cx: Float, cy: Float, width: Float, color: Color) {
    // The car is h = 0.8×width tall and spans cy ± h/2 exactly. The roof trapezoid narrows from
    // 0.88 to 0.62 of the width, and its bottom overlaps the body top by 0.04h so no seam shows.
    // The wheels reach the bottom edge at the outer corners.
    val h = width * 0.8f
    val body = Path().apply {
        moveTo(cx - width * 0.31f, cy - h / 2f)
        lineTo(cx + width * 0.31f, cy - h / 2f)
        lineTo(cx + width * 0.44f, cy - h * 0.08f)
        lineTo(cx - width * 0.44f, cy - h * 0.08f)
        close()
    }
    scope.drawPath(body, color)
    scope.drawRoundRect(color, Offset(cx - width / 2f, cy - h * 0.12f), Size(width, h * 0.42f), CornerRadius(width * 0.08f))
    scope.drawRect(color, Offset(cx - width * 0.45f, cy + h * 0.28f), Size(width * 0.20f, h * 0.22f))
    scope.drawRect(color, Offset(cx + width * 0.25f, cy + h * 0.28f), Size(width * 0.20f, h * 0.22f))
}

internal fun cameraGlyph(scope: DrawScope, cx: Float, cy: Float, w: Float, c: Color, sw: Float) {
    // The body is 0.75w wide from the left edge, the lens is centred 0.12w left of cx, and the
    // triangle fills the last quarter, so the glyph spans exactly w by h = 0.5w.
    val h = w * 0.5f
    scope.drawRoundRect(c, Offset(cx - w / 2f, cy - h / 2f), Size(w * 0.75f, h), CornerRadius(w * 0.06f))
    // The dark translucent lens fill is drawn before the ring outline so the outline stays on top.
    scope.drawCircle(Color.Black.copy(alpha = 0.35f), h * 0.30f, Offset(cx - w * 0.12f, cy))
    scope.drawCircle(c, h * 0.30f, Offset(cx - w * 0.12f, cy), style = Stroke(sw * 0.6f))
    val tri = Path().apply {
        moveTo(cx + w * 0.25f, cy - h * 0.2f)
        lineTo(cx + w * 0.5f, cy - h * 0.4f)
        lineTo(cx + w * 0.5f, cy + h * 0.4f)
        lineTo(cx + w * 0.25f, cy + h * 0.2f)
        close()
    }
    scope.drawPath(tri, c)
}
