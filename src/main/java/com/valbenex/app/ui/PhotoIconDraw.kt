package com.valbenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// A camera body outline with a bump on top and a round lens inside.
private val PhotoIconDraw: DrawScope.() -> Unit = {
    val w = size.width
    val h = size.height
    val stroke = w * 0.08f
    drawRoundRect(
        color = Color.White,
        topLeft = Offset(stroke, h * 0.28f),
        size = Size(w * 0.84f, h * 0.58f),
        cornerRadius = CornerRadius(w * 0.10f, w * 0.10f),
        style = Stroke(width = stroke),
    )
    // little shutter bump on top
    drawRect(
        Color.White,
        topLeft = Offset(w * 0.34f, h * 0.16f),
        size = Size(w * 0.32f, h * 0.14f),
    )
    // lens inside the body
    drawCircle(
        Color.White,
        radius = w * 0.16f,
        center = Offset(w * 0.5f, h * 0.57f),
        style = Stroke(width = stroke),
    )
}

/** Take a photo. */
@Composable
fun PhotoIcon() = IconCanvas(PhotoIconDraw)
