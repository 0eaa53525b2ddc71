/*
 * Delegates all drawing to cameraGlyph, passing the canvas center, the full canvas width and 8% of
 * the smaller side, e.g. 8 for a 100 px panel.
 */
package com.valbenex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Símbolo de câmara branco, centrado no painel. */
internal object SignsPanelDrawer : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        cameraGlyph(
            canvas,
            canvas.size.width / 2f,
            canvas.size.height / 2f,
            canvas.size.width,
            Color.White,
            canvas.size.minDimension * 0.08f,
        )
    }
}
