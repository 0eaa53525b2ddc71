/*
 * Shared Compose widgets for the screens: large square buttons with icons drawn on a canvas,
 * status chips with an optional blinking dot, a screen header and a confirmation dialog.
 * BigBackButton and GearButton both build on BigActionButton. StatusChip and RecordingDot both
 * build on the private Chip. BigConfirmDialog lays out two DialogButtons. Colours and sizes such
 * as dvrRed, buttonBg, panelBg, navButtonSize() and NavLayout come from outside this file, so a
 * change there restyles every widget that uses them.
 */
package com.valbenex.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.valbenex.app.R

/**
 * Большая квадратная кнопка: тёмная в покое, залита [color], пока [active];
 * недоступная кнопка бледнеет и не нажимается.
 */
@Composable
fun BigActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    enabled: Boolean = true,
    color: Color = dvrRed,
    size: Dp = navButtonSize(),
    content: @Composable () -> Unit,
) {
    // The corner radius grows with the button: it is 22% of the side, so a 100.dp button gets
    // 22.dp corners.
    val shape = RoundedCornerShape(size * 0.22f)
    // The modifier order matters. Alpha comes first, so a disabled button fades as a whole. The
    // clip comes before the background and the click, so the fill and the touch ripple follow the
    // rounded shape. The border is drawn with the same shape, so it lines up with the corners.
    // With enabled false the alpha is 0.4, and clickable(enabled = false) ignores taps.
    Box(
        modifier = modifier
            .size(size)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .background(if (active) color else buttonBg)
            .border(2.dp, Color.White.copy(alpha = 0.3f), shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** A label on a dark pill edged in [color]; [dot] adds a blinking dot of that colour. */
@Composable
fun StatusChip(text: String, color: Color, dot: Boolean = false) {
    // This always passes blink = true, so the dot, when present, always blinks. With dot false the
    // dot colour is null and Chip draws no dot, so blink has no effect.
    Chip(text, color, if (dot) color else null, blink = true)
}

/** Recording state of the DVR: a blinking red dot and "ЗАПИСЬ", or a grey dot when idle. */
@Composable
fun RecordingDot(recording: Boolean) {
    // One colour serves as both the edge and the dot, so the chip's border and dot always match.
    val c = if (recording) dvrRed else Color.Gray
    // Blink follows recording: the red dot pulses while recording, and the grey idle dot stays at
    // full alpha.
    Chip(if (recording) "ЗАПИСЬ" else "Нет записи", c, c, blink = recording)
}

/**
 * A rounded pill on panelBg with a 2.dp border in edge, holding an optional dot and then the text.
 * It backs both StatusChip and RecordingDot.
 */
@Composable
private fun Chip(text: String, edge: Color, dot: Color?, blink: Boolean) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier
            .clip(shape)
            .background(panelBg)
            .border(2.dp, edge, shape)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (dot != null) {
            // When blinking, alpha runs from 1 down to 0.2 over 600 ms and back again
            // (RepeatMode.Reverse), so one full pulse takes 1.2 s. When not blinking, no
            // transition is created and alpha stays at 1.
            val a = if (blink) {
                rememberInfiniteTransition(label = "dot").animateFloat(
                    1f, 0.2f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "dot",
                ).value
            } else 1f
            // Alpha is applied before the clip and the background, so the whole 16.dp round dot
            // fades.
            Box(Modifier.size(16.dp).alpha(a).clip(CircleShape).background(dot))
        }
        Text(text, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Top bar of a screen: the back button, then the screen's own [actions]. */
@Composable
fun NavHeader(onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
    // The start and top padding come from NavLayout, so every screen's back button sits in the
    // same place. The end and bottom padding are fixed here.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = NavLayout.start, top = NavLayout.top, end = 24.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button always comes first. The screen's actions follow in the same row, 20.dp
        // apart and centred vertically.
        BigBackButton(onClick = onBack)
        actions()
    }
}

// Arrow pointing left.
private val BackArrowDraw: DrawScope.() -> Unit = {
    val w = size.width
    val h = size.height
    val sw = w * 0.12f
    drawLine(Color.White, Offset(w * 0.1f, h * 0.5f), Offset(w * 0.9f, h * 0.5f), sw, StrokeCap.Round)
    drawLine(Color.White, Offset(w * 0.1f, h * 0.5f), Offset(w * 0.45f, h * 0.15f), sw, StrokeCap.Round)
    drawLine(Color.White, Offset(w * 0.1f, h * 0.5f), Offset(w * 0.45f, h * 0.85f), sw, StrokeCap.Round)
}

/** A large "back" button of the nav size. */
@Composable
fun BigBackButton(onClick: () -> Unit) {
    // The arrow is only drawn, with no text, so the semantics label "Назад" is what screen readers
    // announce. The size falls back to BigActionButton's default, navButtonSize().
    BigActionButton(onClick = onClick, Modifier.semantics { contentDescription = "Назад" }) { IconCanvas(BackArrowDraw) }
}

// Gear: eight teeth around a ring.
private val GearDraw: DrawScope.() -> Unit = {
    val r = size.minDimension / 2f
    repeat(8) { i ->
        rotate(i * 45f) {
            // Each tooth is a line from 0.6r to r above the centre, turned by i × 45°, which gives
            // eight teeth at 0°, 45° and so on up to 315°. The ring has radius 0.52r and a stroke
            // of 0.26r, so it covers 0.39r to 0.65r. It therefore overlaps each tooth's inner end
            // at 0.6r, and the teeth join the ring.
            drawLine(Color.White, Offset(center.x, center.y - r * 0.6f), Offset(center.x, center.y - r), r * 0.28f)
        }
    }
    drawCircle(Color.White, r * 0.52f, style = Stroke(r * 0.26f))
}

/** Opens Settings. */
@Composable
fun GearButton(onClick: () -> Unit, size: Dp) {
    // Unlike the back button, the caller must give the size explicitly.
    BigActionButton(onClick = onClick, Modifier.semantics { contentDescription = "Настройки" }, size = size) { IconCanvas(GearDraw) }
}

/** A wide dialog button filled with [color] (a translucent colour stays as it is). */
@Composable
fun DialogButton(text: String, color: Color, onClick: () -> Unit) {
    // The minimum size of 72.dp × 180.dp keeps short labels large to tap. Padding comes after
    // clickable, so the padded edge is tappable too.
    Box(
        modifier = Modifier
            .heightIn(min = 72.dp)
            .widthIn(min = 180.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Modal question: [title], [text], "Отмена" and a red [confirmText] button. */
@Composable
fun BigConfirmDialog(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A dismiss request from the system goes to onDismiss, the same callback as the "Отмена"
    // button.
    Dialog(onDismissRequest = onDismiss) {
        // The width is capped at 640.dp, and the dialog is otherwise as wide as its text and
        // buttons.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF1E1E1E))
                .padding(36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            Text(text, color = Color.White.copy(alpha = 0.8f), fontSize = 22.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(32.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                // Cancel uses white at 15% alpha, and DialogButton draws it as given, so the dark
                // dialog shows through.
                DialogButton("Отмена", Color.White.copy(alpha = 0.15f), onDismiss)
                DialogButton(confirmText, dvrRed, onConfirm)
            }
        }
    }
}

/** The app's logo picture. */
@Composable
fun AppLogo(modifier: Modifier = Modifier) {
    // contentDescription is null, so accessibility services treat the logo as decorative and skip
    // it.
    Image(painterResource(R.drawable.birdview_logo), contentDescription = null, modifier = modifier)
}
