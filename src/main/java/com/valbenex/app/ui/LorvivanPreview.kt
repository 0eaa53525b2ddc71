package com.valbenex.app.ui

import android.opengl.GLSurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Живое видео регистратора: GLSurfaceView, в которой [DvrGlRenderer] рисует кадры
 * нативной библиотеки, при необходимости зеркально и/или перевёрнуто.
 */
@Composable
fun LorvivanPreview(modifier: Modifier = Modifier, mirror: Boolean = false, flip: Boolean = false) {
    // One renderer per composition, so update writes to the same object the view draws with.
    val renderer = remember { DvrGlRenderer() }
    AndroidView(
        factory = { ctx ->
            GLSurfaceView(ctx).apply {
                // The client version must be set before setRenderer, and the renderer needs an
                // OpenGL ES 2.0 context.
                setEGLContextClientVersion(2)
                setRenderer(renderer)
            }
        },
        modifier = modifier,
        // The renderer reads both flags on every frame.
        update = {
            renderer.mirror = mirror
            renderer.flip = flip
        },
    )
}
