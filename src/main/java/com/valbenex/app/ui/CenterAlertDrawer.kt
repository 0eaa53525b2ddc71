/*
 * Strokes a translucent white ring just inside the canvas, then the alert kind's glyph over it in
 * near-white, all sized from the canvas's smaller side.
 */
package com.valbenex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import com.valbenex.app.alerts.VisualAlert

/** Alerta central: anel e símbolo grandes, quase brancos. */
internal class CenterAlertDrawer(private val alert: VisualAlert) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // A 200 px canvas gives radius 96 and a 5 px stroke, whose outer half reaches 98.5, so the
        // ring stays inside.
        canvas.drawCircle(
            color = Color.White.copy(alpha = 0.55f),
            radius = canvas.size.minDimension / 2f - 4f,
            style = Stroke(width = canvas.size.minDimension * 0.025f),
        )
        drawAlertGlyph(canvas, alert.kind, Color.White.copy(alpha = 0.85f))
    }
}
