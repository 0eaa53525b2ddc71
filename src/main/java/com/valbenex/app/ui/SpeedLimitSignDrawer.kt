/*
 * Strokes one circle whose outer edge meets the canvas's smaller side: the radius is half that
 * side minus half the 12% stroke, so 100 px gives radius 44 and stroke 12.
 */
package com.valbenex.app.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Sinal de limite de velocidade: anel vermelho. */
internal object SpeedLimitSignDrawer : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        canvas.drawCircle(
            color = dvrRed,
            radius = canvas.size.minDimension / 2f - canvas.size.minDimension * 0.06f,
            style = Stroke(width = canvas.size.minDimension * 0.12f),
        )
    }
}
