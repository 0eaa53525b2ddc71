/*
 * Draws a film-strip glyph: an outlined rounded body, four small bars along both long edges and a
 * filled triangle in the middle. All coordinates are fractions of the canvas size, and FilesIcon
 * passes the lambda to IconCanvas.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Film-strip glyph: outlined body, sprocket holes, play triangle.
private val FilesIconDraw: DrawScope.() -> Unit = {
    val w = size.width
    val h = size.height
    val stroke = w * 0.08f
    drawRoundRect(
        color = Color.White,
        topLeft = Offset(w * 0.06f, h * 0.16f),
        size = Size(w * 0.88f, h * 0.68f),
        cornerRadius = CornerRadius(stroke, stroke),
        style = Stroke(width = stroke),
    )
    // clip "holes" along the two long edges
    repeat(4) { i ->
        val x = w * (0.18f + i * 0.20f)
        // Bars start at x = 0.18, 0.38, 0.58 and 0.78 of the width and are one stroke (0.08w)
        // wide, so the last ends at 0.86w, inside the body's right edge at 0.94w.
        drawRect(Color.White, topLeft = Offset(x, h * 0.20f),
            size = Size(stroke, h * 0.07f))
        // Bottom bars span 0.73h to 0.80h, just inside the body's lower edge at 0.84h, mirroring
        // the top bars at 0.20h to 0.27h.
        drawRect(Color.White, topLeft = Offset(x, h * 0.73f),
            size = Size(stroke, h * 0.07f))
    }
    // play triangle in the centre
    val tri = Path().apply {
        // The triangle points right: its flat side sits at 0.42w from 0.36h to 0.64h.
        moveTo(w * 0.42f, h * 0.36f)
        // The tip is at 0.64w on the vertical centre line, 0.50h.
        lineTo(w * 0.64f, h * 0.50f)
        lineTo(w * 0.42f, h * 0.64f)
        // close joins the path back to the start so drawPath fills a closed triangle.
        close()
    }
    drawPath(tri, Color.White)
}

/** DVR files. */
@Composable
fun FilesIcon() = IconCanvas(FilesIconDraw)
