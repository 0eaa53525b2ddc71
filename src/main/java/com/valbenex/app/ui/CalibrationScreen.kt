/*
 * Lets the user set three lane-geometry values over the live camera picture and store them in the
 * ADAS settings. Percentages from the settings seed local fractions of the frame for center X,
 * horizon Y and hood Y. A drag on a full-screen canvas moves either the vanishing point or the
 * hood line, and the canvas redraws its guides from those fractions on every change. The canvas,
 * the detector overlay and the video all use one mirror/flip transform taken from the DVR profile.
 * Saving turns the fractions back into clamped integer percentages and navigates back.
 */
package com.valbenex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbenex.app.lorvivan.DvrFamily
import com.valbenex.app.viewmodel.CameraViewModel
import kotlin.math.abs
import kotlin.math.hypot

private val CalCyan = dvrCyan
private val CalOrange = Color(0xFFFF9F0A)

/**
 * Lane geometry calibration over the live picture:
 *   · a dashed horizon line through the vanishing point;
 *   · the vanishing point — the cyan crosshair, draggable;
 *   · the orange hood line you drop onto the bonnet edge.
 *
 * Press "Сохранить" to store the geometry in the ADAS settings and leave the screen.
 */
@Composable
fun CalibrationScreen(
    cameraViewModel: CameraViewModel,
    onBack: () -> Unit
) {
    // Each collected flow recomposes the screen when it emits. The preview, the overlay, the hint
    // and the camera-switch button all read from these values.
    val lorvivan by cameraViewModel.lorvivanState.collectAsState()
    val adasSettings by cameraViewModel.adasSettings.collectAsState()
    val adasState by cameraViewModel.adasState.collectAsState()
    val dvrProfile by cameraViewModel.dvrProfile.collectAsState()

    // The remember blocks have no keys, so the settings seed these fractions only at first
    // composition; for example, 50 percent becomes 0.5. Later emissions of adasSettings do not
    // move the handles.
    var cx by remember { mutableFloatStateOf(adasSettings.centerXPercent / 100f) }
    var hz by remember { mutableFloatStateOf(adasSettings.horizonPercent / 100f) }
    var hood by remember { mutableFloatStateOf(adasSettings.hoodPercent / 100f) }

    // 1 = moving the vanishing point, 2 = moving the hood line, 0 = idle.
    var dragging by remember { mutableIntStateOf(0) }

    // Back leaves without calling save, so any unsaved drags are discarded.
    BackHandler { onBack() }

    // Channel 1 counts as the front camera. This flag only selects the hint text and decides
    // whether the switch button is shown.
    val isFront = lorvivan.previewChannel == 1
    // Guides are drawn with the front camera's mirror/flip.
    val flip = dvrProfile.displayFor(1)

    // toInt truncates before clamping: hz 0.456 is stored as 45 and hood 0.999 as 99. Horizon and
    // center are clamped to 20..80 and hood to 55..100. The update is issued before onBack leaves
    // the screen.
    fun save() {
        cameraViewModel.updateAdas {
            it.copy(
                horizonPercent = (hz * 100f).toInt().coerceIn(20, 80),
                centerXPercent = (cx * 100f).toInt().coerceIn(20, 80),
                hoodPercent = (hood * 100f).toInt().coerceIn(55, 100),
                calibrated = true
            )
        }
        onBack()
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Live picture underneath — the calibration target.
        if (lorvivan.isConnected) {
            LorvivanPreview(
                modifier = Modifier.fillMaxSize(),
                mirror = flip.mirror,
                flip = flip.flip
            )
            // For this family a second playback surface sits above the preview, with the same
            // mirror/flip, so both layers line up.
            if (lorvivan.family == DvrFamily.FVSM_FILE) {
                H264PlaybackSurface(
                    cameraViewModel = cameraViewModel,
                    modifier = Modifier.fillMaxSize(),
                    cover = false,
                    mirror = flip.mirror,
                    flip = flip.flip
                )
            }
        }

        // Current detector overlay, with the same mirror/flip transform as the
        // video behind it, so the drawn lanes stay glued to the road.
        AdasOverlay(
            adas = adasState,
            showLines = adasSettings.needsLanes,
            showBoxes = false,
            modifier = Modifier.graphicsLayer(
                scaleX = if (flip.mirror) -1f else 1f,
                scaleY = if (flip.flip) -1f else 1f
            )
        )

        // Handle grab radii (px).
        val density = LocalDensity.current
        // The grab radii are converted from dp to pixels so the hit test covers the same physical
        // area at any screen density.
        val grabVp = with(density) { 90.dp.toPx() }
        val grabHood = with(density) { 70.dp.toPx() }

        // graphicsLayer comes before pointerInput, so touch positions and drag deltas arrive in
        // the layer's own space. Dividing them by size therefore gives the same fractions the
        // drawing uses, even when the view is mirrored. The Unit key keeps one gesture loop alive,
        // and that loop reads the current state values on every event.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                // Handles, lines and touches share the video's mirror/flip.
                .graphicsLayer(
                    scaleX = if (flip.mirror) -1f else 1f,
                    scaleY = if (flip.flip) -1f else 1f
                )
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDragStart = { start ->
                            val w = size.width.toFloat()
                            val h = size.height.toFloat()
                            val vpX = cx * w
                            val vpY = hz * h
                            val dVp = hypot(start.x - vpX, start.y - vpY)
                            val dHood = abs(start.y - hood * h)
                            dragging = when {
                                // The vanishing point wins only if the touch is inside its radius
                                // and no farther from it than from the hood line. A touch 50 px
                                // from the point but 30 px from the hood line falls through and
                                // selects the hood line, because 30 is within grabHood.
                                dVp <= grabVp && dVp <= dHood -> 1
                                dHood <= grabHood -> 2
                                else -> 1 // nothing nearby: default to the vp
                            }
                        },
                        onDragEnd = { dragging = 0 },
                        onDragCancel = { dragging = 0 },
                        onDrag = { change, drag ->
                            change.consume()
                            val w = size.width.toFloat()
                            val h = size.height.toFloat()
                            when (dragging) {
                                1 -> {
                                    // Deltas are divided by the frame size to become fractions: a
                                    // 108 px drag on a 1080 px wide frame adds 0.1.
                                    cx = (cx + drag.x / w).coerceIn(0.2f, 0.8f)
                                    // Horizon stays at least 15% above the hood line.
                                    val maxHz = (hood - 0.15f).coerceAtMost(0.8f)
                                    // With hood at 0.95, maxHz is min(0.8, 0.8), which is 0.8.
                                    // With hood at 0.7, the horizon can go no lower than 0.55.
                                    hz = (hz + drag.y / h).coerceIn(0.2f, maxHz)
                                }
                                2 -> {
                                    // This mirrors the horizon rule. With hz at 0.5, the hood
                                    // cannot rise above 0.65. With hz at 0.3, the 0.55 floor
                                    // applies, which matches the lower bound save uses.
                                    val minHood = (hz + 0.15f).coerceAtLeast(0.55f)
                                    hood = (hood + drag.y / h).coerceIn(minHood, 1f)
                                }
                            }
                        }
                    )
                }
        ) {
            val w = size.width
            val h = size.height
            val vpX = cx * w
            val vpY = hz * h
            val hoodY = hood * h
            // The dash pattern is 24 px drawn followed by 16 px of gap.
            val dash = PathEffect.dashPathEffect(floatArrayOf(24f, 16f))

            // Dashed cyan horizon line across the whole frame.
            drawLine(CalCyan.copy(alpha = 0.6f), Offset(0f, vpY), Offset(w, vpY), 3f, pathEffect = dash)
            // Guide lines from the hood line converging at the vanishing point.
            drawLine(CalCyan.copy(alpha = 0.8f), Offset(0f, hoodY), Offset(vpX, vpY), 4f)
            drawLine(CalCyan.copy(alpha = 0.8f), Offset(w, hoodY), Offset(vpX, vpY), 4f)
            // Two fainter dashed guides start at the quarter points of the hood line. Together
            // with the solid edge lines, they form a fan that meets at the vanishing point.
            drawLine(
                CalCyan.copy(alpha = 0.35f),
                Offset(w * 0.25f, hoodY),
                Offset(vpX, vpY),
                3f,
                pathEffect = dash
            )
            drawLine(
                CalCyan.copy(alpha = 0.35f),
                Offset(w * 0.75f, hoodY),
                Offset(vpX, vpY),
                3f,
                pathEffect = dash
            )

            // Vanishing-point handle: crosshair ring.
            val r = if (dragging == 1) 34f else 26f
            // The ring grows from 26 to 34 px while it is being dragged. Each crosshair arm
            // reaches 1.8·r, which is 46.8 px at rest.
            drawCircle(CalCyan, radius = r, center = Offset(vpX, vpY), style = Stroke(6f))
            drawLine(CalCyan, Offset(vpX - r * 1.8f, vpY), Offset(vpX + r * 1.8f, vpY), 4f)
            drawLine(CalCyan, Offset(vpX, vpY - r * 1.8f), Offset(vpX, vpY + r * 1.8f), 4f)

            // Hood line, shaded below so "where the bonnet ends" reads instantly.
            drawRect(
                Color.Black.copy(alpha = 0.35f),
                Offset(0f, hoodY),
                Size(w, h - hoodY)
            )
            // The shading above has height h − hoodY, so it disappears when hood is 1. The line
            // thickens while it is being dragged.
            drawLine(CalOrange, Offset(0f, hoodY), Offset(w, hoodY), if (dragging == 2) 10f else 7f)
        }

        // NavHeader is placed after the canvas in the Box, so it is drawn above the guides.
        NavHeader(
            onBack = onBack,
            actions = {}
        )

        // Instruction card.
        val hint = when {
            // The connection check comes first, so a disconnected recorder shows its hint whatever
            // channel is selected.
            !lorvivan.isConnected ->
                "Подключите регистратор — калибровка делается по живому видео."
            !isFront ->
                "Калибровка делается по передней камере — переключитесь на нее."
            else ->
                "Поставьте машину ровно в своей полосе на прямой дороге.\n" +
                    "Голубое перекрестье — в точку, где сходятся линии разметки.\n" +
                    "Оранжевую линию — на край капота (или к низу кадра, если капота не видно)."
        }
        // The top padding places the card below the navigation header.
        Text(
            text = hint,
            color = Color.White,
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(
                    top = NavLayout.top + navButtonSize() + 16.dp,
                    start = 120.dp,
                    end = 120.dp
                )
                .clip(RoundedCornerShape(16.dp))
                .background(panelBg)
                .padding(horizontal = 24.dp, vertical = 14.dp)
        )

        // The row is the last child, so it is drawn on top, and taps on the buttons are handled by
        // them rather than by the canvas below.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Offer a switch to the front camera, which calibration uses.
            if (lorvivan.isConnected && lorvivan.dualCamera && !isFront) {
                CalButton("Передняя камера", CalCyan) {
                    cameraViewModel.switchCamera()
                }
            }
            CalButton("Сбросить", Color.White.copy(alpha = 0.15f)) {
                // Reset only changes the local fractions and saves nothing. Hood 0.95 leaves maxHz
                // at 0.8.
                cx = 0.5f; hz = 0.5f; hood = 0.95f
            }
            CalButton("Сохранить", dvrGreen) {
                save()
            }
        }
    }
}

/**
 * An opaque background is drawn at 0.85 alpha, while a translucent one keeps its own alpha. For
 * example, dvrGreen is drawn at 0.85 and the reset button's white stays at 0.15.
 */
@Composable
private fun CalButton(
    text: String,
    bg: Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .heightIn(min = 72.dp)
            .widthIn(min = 180.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(bg.copy(alpha = if (bg.alpha < 1f) bg.alpha else 0.85f))
            .clickable(onClick = onClick)
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 26.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
