package com.valbenex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.border
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbenex.app.lorvivan.LorvivanState
import com.valbenex.app.viewmodel.PreviewMode

/**
 * Глифы кнопок, нарисованные фигурами Compose: белые линии на тёмной кнопке,
 * размер — доля кнопки, в которой лежит значок.
 */
@Composable
internal fun IconCanvas(draw: DrawScope.() -> Unit) {
    // The glyph takes 0.56 of each side: a 100 dp button gets a 56 dp drawing area.
    Canvas(Modifier.fillMaxSize(0.56f), onDraw = draw)
}

// Dimmed glyph for a function that is switched off.
private fun glyph(enabled: Boolean) = if (enabled) Color.White else Color.White.copy(alpha = 0.6f)

/** Record: a red dot while idle, a white stop square while recording (the button is lit red). */
@Composable
fun RecIcon(recording: Boolean) = IconCanvas {
    // The radius comes from the smaller side so the ring fits a canvas that is not square. The
    // ring's outer edge lies at 0.91r plus half of the 0.18r stroke, exactly r.
    val r = size.minDimension / 2f
    drawCircle(Color.White, r * 0.91f, style = Stroke(r * 0.18f))
    if (recording) {
        drawRoundRect(Color.White, Offset(center.x - r * 0.4f, center.y - r * 0.4f), Size(r * 0.8f, r * 0.8f), CornerRadius(r * 0.12f))
    } else {
        drawCircle(dvrRed, r * 0.58f)
    }
}

/** Padlock, closed while the clip is locked; black then, on the lit yellow button. */
@Composable
fun LockIcon(locked: Boolean) = IconCanvas {
    val w = size.width
    val h = size.height
    // Black when locked, because the lit button behind it is yellow.
    val c = if (locked) Color.Black else Color.White
    val sw = w * 0.1f
    // Unlocked: the shackle is raised and its right leg hangs free.
    val lift = if (locked) 0f else h * 0.1f
    // The arc spans 0.28w to 0.72w, the same x as the two legs, and its centre height 0.28h is
    // where the legs start.
    drawArc(c, 180f, 180f, false, Offset(w * 0.28f, h * 0.06f - lift), Size(w * 0.44f, h * 0.44f), style = Stroke(sw))
    drawLine(c, Offset(w * 0.28f, h * 0.28f - lift), Offset(w * 0.28f, h * 0.46f), sw)
    // Unlocked, the right leg stops at 0.3h, above the body top at 0.44h, leaving a visible gap.
    drawLine(c, Offset(w * 0.72f, h * 0.28f - lift), Offset(w * 0.72f, if (locked) h * 0.46f else h * 0.3f), sw)
    drawRoundRect(c, Offset(w * 0.14f, h * 0.44f), Size(w * 0.72f, h * 0.52f), CornerRadius(w * 0.08f))
}

/** Microphone, struck through in red while muted. */
@Composable
fun MicIcon(muted: Boolean) = IconCanvas {
    val w = size.width
    val h = size.height
    val sw = w * 0.08f
    drawRoundRect(Color.White, Offset(w * 0.35f, h * 0.04f), Size(w * 0.3f, h * 0.52f), CornerRadius(w * 0.15f))
    // The lower half of an oval ending at 0.74h, the point where the stem starts.
    drawArc(Color.White, 0f, 180f, false, Offset(w * 0.2f, h * 0.2f), Size(w * 0.6f, h * 0.54f), style = Stroke(sw))
    drawLine(Color.White, Offset(w * 0.5f, h * 0.74f), Offset(w * 0.5f, h * 0.94f), sw)
    drawLine(Color.White, Offset(w * 0.32f, h * 0.94f), Offset(w * 0.68f, h * 0.94f), sw, StrokeCap.Round)
    // The slash is drawn last so it lies over the microphone.
    if (muted) drawLine(dvrRed, Offset(w * 0.1f, h * 0.08f), Offset(w * 0.9f, h * 0.92f), w * 0.1f, StrokeCap.Round)
}

/** Speaker with sound waves when voice prompts are on, with a cross when they are off. */
@Composable
fun VoiceIcon(enabled: Boolean) = IconCanvas {
    val w = size.width
    val h = size.height
    val sw = w * 0.07f
    val body = Path().apply {
        moveTo(w * 0.06f, h * 0.36f)
        lineTo(w * 0.26f, h * 0.36f)
        lineTo(w * 0.5f, h * 0.14f)
        lineTo(w * 0.5f, h * 0.86f)
        lineTo(w * 0.26f, h * 0.64f)
        lineTo(w * 0.06f, h * 0.64f)
        close()
    }
    drawPath(body, Color.White)
    if (enabled) {
        // Arcs from -45 to 45 degrees face right, centred on the front edge of the speaker at
        // 0.5w.
        for (r in floatArrayOf(w * 0.2f, w * 0.36f)) {
            drawArc(Color.White, -45f, 90f, false, Offset(w * 0.5f - r, h * 0.5f - r), Size(r * 2, r * 2), style = Stroke(sw, cap = StrokeCap.Round))
        }
    } else {
        drawLine(Color.White, Offset(w * 0.64f, h * 0.36f), Offset(w * 0.92f, h * 0.64f), sw, StrokeCap.Round)
        drawLine(Color.White, Offset(w * 0.64f, h * 0.64f), Offset(w * 0.92f, h * 0.36f), sw, StrokeCap.Round)
    }
}

/** Lane control: two lane lines running to the horizon with a dashed centre line. */
@Composable
fun AdasIcon(enabled: Boolean) = IconCanvas {
    val w = size.width
    val h = size.height
    val c = glyph(enabled)
    val sw = w * 0.09f
    drawLine(c, Offset(w * 0.1f, h * 0.95f), Offset(w * 0.4f, h * 0.08f), sw, StrokeCap.Round)
    drawLine(c, Offset(w * 0.9f, h * 0.95f), Offset(w * 0.6f, h * 0.08f), sw, StrokeCap.Round)
    // Dashes start at 0.12h, 0.42h and 0.72h, each 0.16h long, so the last ends at 0.88h.
    for (i in 0..2) {
        val y = h * (0.12f + i * 0.3f)
        drawLine(c, Offset(w * 0.5f, y), Offset(w * 0.5f, y + h * 0.16f), sw * 0.7f)
    }
}

/** Object recognition: a figure inside corner brackets. */
@Composable
fun ObjectsIcon(enabled: Boolean) = IconCanvas {
    val w = size.width
    val h = size.height
    val c = glyph(enabled)
    val sw = w * 0.08f
    val l = w * 0.26f
    // Corner brackets: (x, y) of each corner and the direction of its arms.
    for ((x, y, dx, dy) in listOf(
        floatArrayOf(0f, 0f, 1f, 1f), floatArrayOf(w, 0f, -1f, 1f),
        floatArrayOf(0f, h, 1f, -1f), floatArrayOf(w, h, -1f, -1f),
    ).map { it.toList() }) {
        // Shifting by half a stroke keeps each bracket inside the canvas: the corner at (w, 0)
        // starts at w - sw/2.
        val cx = x + dx * sw / 2
        val cy = y + dy * sw / 2
        drawLine(c, Offset(cx, cy), Offset(cx + dx * l, cy), sw)
        drawLine(c, Offset(cx, cy), Offset(cx, cy + dy * l), sw)
    }
    drawCircle(c, w * 0.11f, Offset(w * 0.5f, h * 0.32f))
    drawRoundRect(c, Offset(w * 0.34f, h * 0.48f), Size(w * 0.32f, h * 0.32f), CornerRadius(w * 0.1f))
}

/** Speed-camera warnings: the same camera glyph as the speed-camera plate. */
@Composable
fun SpeedCamIcon(enabled: Boolean) = IconCanvas {
    cameraGlyph(this, size.width / 2f, size.height / 2f, size.width, glyph(enabled), size.minDimension * 0.08f)
}

/** Channel number in a frame: 1 is the front camera, 2 the rear one. */
@Composable
fun SwitchCameraIcon(channel: Int) {
    Box(
        Modifier.fillMaxSize(0.56f).border(3.dp, Color.White, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(channel.toString(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
    }
}

/** Front/rear switch of a dual Lorvivan DVR: shows the channel now previewed. */
@Composable
fun LorvivanSwitchIcon(state: LorvivanState) = SwitchCameraIcon(state.previewChannel)

/** The current preview mode: a channel number, picture-in-picture or side by side. */
@Composable
fun PreviewModeIcon(mode: PreviewMode) = when (mode) {
    PreviewMode.CAM1 -> SwitchCameraIcon(1)
    PreviewMode.CAM2 -> SwitchCameraIcon(2)
    PreviewMode.PICTURE_IN_PICTURE -> PipIcon()
    PreviewMode.BOTH -> BothSplitIcon()
}

/** Pause bars while playing, a play triangle otherwise. */
@Composable
fun PlayPauseIcon(playing: Boolean) = IconCanvas {
    val w = size.width
    val h = size.height
    if (playing) {
        drawRoundRect(Color.White, Offset(w * 0.18f, h * 0.1f), Size(w * 0.22f, h * 0.8f), CornerRadius(w * 0.04f))
        drawRoundRect(Color.White, Offset(w * 0.6f, h * 0.1f), Size(w * 0.22f, h * 0.8f), CornerRadius(w * 0.04f))
    } else {
        drawPath(Path().apply { moveTo(w * 0.2f, h * 0.08f); lineTo(w * 0.9f, h * 0.5f); lineTo(w * 0.2f, h * 0.92f); close() }, Color.White)
    }
}

/** One step back or forward: a triangle against a bar. */
@Composable
fun SeekIcon(forward: Boolean) = IconCanvas {
    val w = size.width
    val h = size.height
    // Drawn pointing forward; the backward glyph is its mirror image.
    fun x(f: Float) = if (forward) w * f else w * (1f - f)
    drawPath(Path().apply { moveTo(x(0.14f), h * 0.16f); lineTo(x(0.7f), h * 0.5f); lineTo(x(0.14f), h * 0.84f); close() }, Color.White)
    drawLine(Color.White, Offset(x(0.8f), h * 0.16f), Offset(x(0.8f), h * 0.84f), w * 0.12f)
}
