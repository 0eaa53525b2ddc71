package com.valbenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// A big frame with a small inset rectangle = picture-in-picture.
private val PipIconDraw: DrawScope.() -> Unit = {
    val w = size.width
    val h = size.height
    val stroke = w * 0.08f
    drawRoundRect(
        color = Color.White,
        topLeft = Offset(w * 0.04f, h * 0.16f),
        size = Size(w * 0.92f, h * 0.68f),
        cornerRadius = CornerRadius(stroke, stroke),
        style = Stroke(width = stroke),
    )
    drawRoundRect(
        color = Color.White,
        topLeft = Offset(w * 0.48f, h * 0.46f),
        size = Size(w * 0.38f, h * 0.28f),
        cornerRadius = CornerRadius(w * 0.04f, w * 0.04f),
    )
}

/** Picture-in-picture: the mini window. */
@Composable
fun PipIcon() = IconCanvas(PipIconDraw)
