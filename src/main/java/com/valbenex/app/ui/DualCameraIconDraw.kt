/*
 * Draws a glyph of two equal outlined frames side by side, each with a filled dvrCyan dot at its
 * centre, and hands it to IconCanvas as BothSplitIcon. Every size derives from the canvas width
 * and height.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Two side-by-side outlined frame cells with a cyan lens dot each.
private val DualCameraIconDraw: DrawScope.() -> Unit = {
    val w = size.width
    val h = size.height
    val gapPx = w * 0.08f
    val cellW = (w - gapPx) / 2f
    val cellH = h * 0.56f
    val top = (h - cellH) / 2f
    val stroke = Stroke(width = w * 0.06f)
    repeat(2) { i ->
        val left = i * (cellW + gapPx)
        // With w = 100, the gap is 8 and cellW is 46, so the second cell starts at 54 and ends
        // exactly at 100. The stroke is 6.
        drawRoundRect(
            Color.White,
            topLeft = Offset(left, top),
            size = Size(cellW, cellH),
            cornerRadius = CornerRadius(w * 0.05f),
            style = stroke,
        )
        // The dot's radius is 18% of the cell height, and it is centred in its own cell.
        drawCircle(
            color = dvrCyan,
            radius = cellH * 0.18f,
            center = Offset(left + cellW / 2f, top + cellH / 2f),
        )
    }
}

/** Both cameras side by side. */
@Composable
fun BothSplitIcon() = IconCanvas(DualCameraIconDraw)
