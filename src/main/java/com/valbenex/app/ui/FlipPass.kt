package com.valbenex.app.ui

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Зеркалит и/или переворачивает уже нарисованный кадр: копирует буфер кадра в текстуру
 * и рисует её обратно на весь экран с развёрнутыми координатами.
 */
class FlipPass {
    @Volatile var mirror = false
    @Volatile var flip = false
    private var program = 0
    private var texture = 0

    /** Новый GL-контекст: прежние объекты недействительны. */
    fun reset() {
        program = 0
        texture = 0
    }

    fun apply(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        if (program == 0) init()
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 0, 0, width, height, 0)
        val x0 = if (mirror) 1f else 0f
        val y0 = if (flip) 1f else 0f
        // Full-screen strip: x, y, u, v per corner; the texture coordinates carry the mirror and flip.
        val quad = floatArrayOf(
            -1f, -1f, x0, y0, 1f, -1f, 1f - x0, y0,
            -1f, 1f, x0, 1f - y0, 1f, 1f, 1f - x0, 1f - y0,
        )
        val buf = ByteBuffer.allocateDirect(quad.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(quad)
        GLES20.glUseProgram(program)
        val pos = GLES20.glGetAttribLocation(program, "aPos")
        val uv = GLES20.glGetAttribLocation(program, "aUv")
        buf.position(0)
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, buf)
        buf.position(2)
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, buf)
        GLES20.glEnableVertexAttribArray(pos)
        GLES20.glEnableVertexAttribArray(uv)
        GLES20.glViewport(0, 0, width, height)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun init() {
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        texture = tex[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glLinkProgram(program)
    }

    private fun shader(type: Int, src: String): Int =
        GLES20.glCreateShader(type).also { GLES20.glShaderSource(it, src); GLES20.glCompileShader(it) }

    private companion object {
        const val VERTEX = "attribute vec4 aPos; attribute vec2 aUv; varying vec2 vUv;" +
            " void main() { gl_Position = aPos; vUv = aUv; }"
        const val FRAGMENT = "precision mediump float; varying vec2 vUv; uniform sampler2D uTex;" +
            " void main() { gl_FragColor = texture2D(uTex, vUv); }"
    }
}
