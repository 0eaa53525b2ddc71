/*
 * Shows the current visual alert as a disc of the given diameter, tinted by the alert's color. A
 * canvas from CenterAlertDrawer is drawn over the disc. For speed-limit, speed-camera and
 * overspeed alerts that carry a value, that number is added as bold white text. Reading the state
 * holder makes this content redraw when the shown alert changes, and text size and padding scale
 * with the diameter.
 */
package com.valbenex.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbenex.app.alerts.AlertColor
import com.valbenex.app.alerts.AlertKind
import com.valbenex.app.alerts.VisualAlert

@Composable
fun AnimatedVisibilityScope.CenterAlertContent(
    diameter: Dp,
    shown: MutableState<VisualAlert?>,
) {
    // A null alert emits nothing, leaving the area empty.
    val alert = shown.value ?: return
    // With no else branch, this when must cover every AlertColor, so a new color needs a mapping
    // here before it compiles.
    val color = when (alert.kind.color) {
        AlertColor.RED -> dvrRed
        AlertColor.GREEN -> dvrGreen
        AlertColor.BLUE -> dvrBlue
    }
    // The raw dp number is used for scaling: a 200 dp disc gives 60 sp speed-limit text, or for
    // the other kinds 32 sp text placed 24 dp above the base.
    val r = diameter.value
    Box(
        modifier = Modifier
            .size(diameter)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.30f)),
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on the alert, so a new drawer is built only when a different alert arrives.
        val drawer = remember(alert) { CenterAlertDrawer(alert) }
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawer)
        val showValue = alert.kind == AlertKind.SPEED_LIMIT ||
            alert.kind == AlertKind.SPEED_CAMERA ||
            alert.kind == AlertKind.OVERSPEED
        if (showValue) {
            val value = alert.value
            if (value != null) {
                val isSpeedLimit = alert.kind == AlertKind.SPEED_LIMIT
                Text(
                    text = value.toString(),
                    modifier = if (isSpeedLimit) {
                        // Speed-limit numbers keep the Box's center alignment.
                        Modifier
                    } else {
                        // Valor junto à base do círculo, sob o símbolo.
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = (r * 0.12f).dp)
                    },
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = (r * (if (isSpeedLimit) 0.30f else 0.16f)).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
