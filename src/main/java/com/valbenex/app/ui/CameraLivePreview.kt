/*
 * Shows a USB camera's live preview by turning its RGBA preview frames into a Bitmap drawn with
 * Compose. An effect keyed on the camera registers a preview-data callback and removes it on
 * dispose. The callback drops frames that come in faster than targetFps, copies each kept frame
 * into a reused bitmap, and publishes it through two state holders. The drawing code reads both
 * holders, so each published frame causes a redraw.
 */
package com.valbenex.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.jiangdg.ausbc.MultiCameraClient
import com.jiangdg.ausbc.callback.IPreviewDataCallBack
import java.nio.ByteBuffer

@Composable
fun CameraLivePreview(
    camera: MultiCameraClient.ICamera?,
    modifier: Modifier = Modifier,
    targetFps: Int = 15,
) {
    // Keyed on the camera, so switching cameras starts over with no bitmap and a zero counter.
    val frameVersion = remember(camera) { mutableIntStateOf(0) }
    val bitmapHolder = remember(camera) { mutableStateOf<Bitmap?>(null) }

    DisposableEffect(camera) {
        // A null camera registers nothing and shows nothing.
        if (camera == null) {
            onDispose { }
        } else {
            // At the default 15 fps this gives 1000 / 15 = 66 ms. A targetFps of zero or less is
            // raised to 1, giving one frame per 1000 ms instead of a division by zero.
            val minFrameIntervalMs = 1000L / targetFps.coerceAtLeast(1)
            var lastFrameAtMs = 0L
            var reusableBitmap: Bitmap? = null
            val callback = object : IPreviewDataCallBack {
                override fun onPreviewData(data: ByteArray?, width: Int, height: Int, format: IPreviewDataCallBack.DataFormat) {
                    if (data == null || format != IPreviewDataCallBack.DataFormat.RGBA) return
                    val now = System.currentTimeMillis()
                    // Any frame that arrives less than the interval after the last kept frame is
                    // dropped.
                    if (now - lastFrameAtMs < minFrameIntervalMs) return
                    lastFrameAtMs = now

                    // The bitmap is reused only while the frame size is unchanged. A new size
                    // allocates a fresh bitmap and keeps it for the frames that follow.
                    val bmp = reusableBitmap.takeIf {
                        it != null && it.width == width && it.height == height
                    } ?: run {
                        val created = Bitmap.createBitmap(
                            width,
                            height,
                            Bitmap.Config.ARGB_8888,
                        )
                        reusableBitmap = created
                        created
                    }

                    // If the copy throws, this frame is skipped and the previous image stays on
                    // screen.
                    try {
                        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(data))
                    } catch (e: Throwable) {
                        return
                    }
                    bitmapHolder.value = bmp
                    // Assigning the same bitmap instance to the holder may not count as a change,
                    // so bumping the counter is what marks a new frame.
                    frameVersion.intValue = frameVersion.intValue + 1
                }
            }
            camera.addPreviewDataCallBack(callback)
            onDispose {
                camera.removePreviewDataCallBack(callback)
                reusableBitmap = null
            }
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The same bitmap instance is reused, so reading the counter is what triggers recomposition per frame.
        frameVersion.intValue
        val bitmap = bitmapHolder.value
        // Nothing is drawn until the first frame is accepted.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
