/*
 * Draws the UVC camera preview into a GLSurfaceView through UvcCamera's GLES calls, then
 * optionally runs a FlipPass over the drawn frame. GL setup is lazy: ensureGl is retried on every
 * renderer callback until it succeeds, so frames are skipped while the native library is not
 * loaded. mirror and flip are volatile because they are written outside the GL thread and read in
 * onDrawFrame.
 */
package com.valbenex.app.ui

import android.opengl.GLSurfaceView
import android.util.Log

import com.lorvivan.cameramjpeg.UvcCamera

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * 通过 [UvcCamera] 的 GLES 接口把预览帧绘制到 GLSurfaceView 上，
 * 可按需做镜像/翻转。
 */
class DvrGlRenderer : GLSurfaceView.Renderer {
    private var glReady = false
    private val flipper = FlipPass()

    @Volatile
    var mirror = false

    @Volatile
    var flip = false
    private var surfaceW = 0
    private var surfaceH = 0

    private fun ensureGl(): Boolean {
        if (!UvcCamera.isLoaded()) return false
        if (!glReady) {
            runCatching {
                val uvc = UvcCamera.getInstance()
                // If a surface size is already known, it is applied right after init, because
                // onSurfaceChanged may have run before init succeeded.
                uvc.initGles(1280, 720)
                if (surfaceW > 0) uvc.changeESLayout(surfaceW, surfaceH)
            }.onFailure { Log.e("ValbeNex-Preview", "initGles", it) }.also { glReady = it.isSuccess }
        }
        return glReady
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        glReady = false // new GL context: GLES has to be initialized again
        flipper.reset()
        ensureGl()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        surfaceW = width
        surfaceH = height
        if (ensureGl()) runCatching { UvcCamera.getInstance().changeESLayout(width, height) }
    }

    override fun onDrawFrame(gl: GL10?) {
        if (!ensureGl()) return
        // 1) 绘制当前帧
        runCatching { UvcCamera.getInstance().drawESFrame() }
        // 2) 在绘制好的帧上做镜像/翻转
        flipper.mirror = mirror
        flipper.flip = flip
        // The extra pass runs only when at least one option is set, using the last surface size.
        if (mirror || flip) runCatching { flipper.apply(surfaceW, surfaceH) }
    }
}
