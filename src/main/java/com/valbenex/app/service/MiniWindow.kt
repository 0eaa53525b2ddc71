/*
 * Shows the DVR's live picture in a 480-pixel-wide overlay at the top-right corner. The picture is
 * either an H.264 SurfaceView fed by a decoder or a GL surface drawn by DvrGlRenderer. show and
 * hide may be called from any thread because both post to the main looper. There removeView always
 * runs before a new view is added, so only one overlay is tracked at a time. A tap sets dismissed
 * and hides the window.
 */
package com.valbenex.app.service

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import com.valbenex.app.data.CameraFlip
import com.valbenex.app.lorvivan.DvrStreamDecoder
import com.valbenex.app.lorvivan.LorvivanDvrController
import com.valbenex.app.ui.DvrGlRenderer

/**
 * Маленькое окно поверх других приложений с живой картинкой регистратора, пока приложение
 * в фоне. Нажатие закрывает его до следующего возврата в приложение.
 */
class MiniWindow(private val context: Context, private val lorvivan: LorvivanDvrController) {
    @Volatile var dismissed = false
    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val main = Handler(Looper.getMainLooper())
    private var view: View? = null

    /** Разрешение «поверх других окон» выдано. */
    fun canShow(): Boolean = Settings.canDrawOverlays(context)

    /** Показать (или пересоздать) окно: H.264-поток через декодер или кадры GLES библиотеки. */
    fun show(flip: CameraFlip, h264: Boolean) {
        main.post {
            removeView()
            val v = if (h264) decoderView() else GLSurfaceView(context).apply {
                setEGLContextClientVersion(2)
                setRenderer(DvrGlRenderer().also { it.mirror = flip.mirror; it.flip = flip.flip })
            }
            // The decoder view is mirrored with negative scale factors, while the GL view gets
            // mirror and flip through its renderer.
            if (h264) { v.scaleX = if (flip.mirror) -1f else 1f; v.scaleY = if (flip.flip) -1f else 1f }
            v.setOnClickListener { dismissed = true; hide() }
            // The height is 480 × 9 / 16 = 270 px. FLAG_NOT_FOCUSABLE leaves key input with the
            // app underneath.
            val lp = WindowManager.LayoutParams(
                WIDTH, WIDTH * 9 / 16, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.END }
            // view is recorded only if addView succeeds, so removeView never tries to remove a
            // view that was not added, for example when overlay permission is missing.
            runCatching { wm.addView(v, lp); view = v }
        }
    }

    fun hide() {
        main.post { removeView() }
    }

    private fun decoderView() = SurfaceView(context).apply {
        val decoder = DvrStreamDecoder(playAudio = false)
        holder.addCallback(object : SurfaceHolder.Callback {
            // Decoding starts only once a surface exists. The stream listener is removed before
            // the decoder stops, so no frame reaches a stopped decoder.
            override fun surfaceCreated(h: SurfaceHolder) {
                decoder.start(h.surface)
                lorvivan.setStreamListener(decoder)
            }
            override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(h: SurfaceHolder) {
                lorvivan.clearStreamListener(decoder)
                decoder.stop()
            }
        })
    }

    private fun removeView() {
        view?.let { runCatching { wm.removeView(it) } }
        view = null
    }

    private companion object {
        const val WIDTH = 480
    }
}
