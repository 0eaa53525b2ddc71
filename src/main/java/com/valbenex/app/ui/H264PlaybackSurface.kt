/*
 * Shows the DVR's H.264 stream in a TextureView, decoded by one DvrStreamDecoder kept for the
 * composable's life. The decoder is registered as the view model's stream listener while this
 * composable is composed, and is removed and stopped on dispose. Decoding itself starts when the
 * TextureView's surface becomes available and stops when it is destroyed, so the surface and the
 * listener registration have separate lifetimes. Mirror and flip are a negative scale on the
 * graphics layer, not work done by the decoder.
 */
package com.valbenex.app.ui

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.viewinterop.AndroidView

import com.valbenex.app.lorvivan.DvrStreamDecoder
import com.valbenex.app.viewmodel.CameraViewModel

/**
 * Видеопоток регистратора (H.264), декодированный [DvrStreamDecoder] на поверхность.
 * [cover] — чёрная подложка, скрывающая всё, что под поверхностью (плеер); поверх живого
 * превью подложки нет.
 */
@Composable
fun H264PlaybackSurface(
    cameraViewModel: CameraViewModel,
    modifier: Modifier = Modifier,
    cover: Boolean = true,
    mirror: Boolean = false,
    flip: Boolean = false,
) {
    // remember keeps the same decoder across recompositions, and it also keys the effect below, so
    // registration happens once.
    val decoder = remember { DvrStreamDecoder() }
    // The controller feeds the decoder while this surface is on screen.
    DisposableEffect(decoder) {
        cameraViewModel.setStreamListener(decoder)
        onDispose {
            cameraViewModel.clearStreamListener(decoder)
            // Stopping here as well covers leaving the screen while the surface still exists.
            decoder.stop()
        }
    }
    AndroidView(
        factory = { ctx ->
            // A TextureView, unlike a SurfaceView, follows the layer's mirror/flip.
            TextureView(ctx).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                        // A new Surface wraps the texture each time it becomes available, so the
                        // decoder restarts on every new surface.
                        decoder.start(Surface(st))
                    }
                    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                        decoder.stop()
                        // Returning true lets the TextureView release the SurfaceTexture itself
                        // once the decoder has stopped.
                        return true
                    }
                    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                }
            }
        },
        modifier = modifier
            .then(if (cover) Modifier.background(Color.Black) else Modifier)
            .graphicsLayer {
                // A scale of -1 mirrors the layer about its centre, so the view stays in place.
                scaleX = if (mirror) -1f else 1f
                scaleY = if (flip) -1f else 1f
            },
    )
}
