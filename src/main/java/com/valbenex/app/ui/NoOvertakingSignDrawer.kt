/*
 * Everything is sized from the canvas's smaller side so the sign scales with its slot, and the
 * ring is drawn first so the cars paint over it.
 */
package com.valbenex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Ultrapassagem proibida: anel vermelho com dois carros, um vermelho e um preto. */
internal object NoOvertakingSignDrawer : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val w = canvas.size.minDimension
        // The radius leaves room for half the 12% stroke, so the outer edge meets the square's
        // side: w = 100 gives radius 44, stroke 12.
        canvas.drawCircle(
            color = dvrRed,
            radius = w / 2 - w * 0.06f,
            style = Stroke(width = w * 0.12f),
        )
        val scale = w * 0.26f
        val cy = w * 0.52f
        // The cars sit at 36% and 64% of w, symmetric about the center and slightly below the
        // middle.
        carRear(canvas, w * 0.36f, cy, scale, dvrRed)
        carRear(canvas, w * 0.64f, cy, scale, Color.Black)
    }
}
