/*
 * Mirrors or flips whatever has already been drawn to the current GL framebuffer. apply copies
 * that framebuffer into a texture, then redraws it over the whole viewport with texture
 * coordinates scaled by plus or minus one on each axis. The program and texture are created on the
 * first apply and cached, so reset has to be called when the GL context is replaced. Every GL call
 * here needs the GL context current on the calling thread.
 */
package com.valbenex.app.ui

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Проход зеркалирования/переворота: копирует уже нарисованный кадр в текстуру
 * и рисует его заново на всю поверхность с отражёнными координатами.
 */
internal class FlipPass {
    /**
     * Both flags are read on every apply, so a change takes effect with the next frame.
     */
    var mirror = false
    var flip = false
    private var program = 0
    private var texture = 0
    /**
     * Size of the texture's current storage; 0 forces a full allocation on the next apply.
     */
    private var texW = 0
    private var texH = 0

    /** Forgets the GL objects: a new GL context holds none of them. */
    fun reset() {
        program = 0
        texture = 0
        texW = 0
        texH = 0
    }

    fun apply(width: Int, height: Int) {
        // A zero or negative size returns before any GL object is created.
        if (width <= 0 || height <= 0) return
        if (program == 0) program = buildProgram()
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        if (texture == 0) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            texture = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // The texture is (re)allocated only when the surface size changes.
        if (texW != width || texH != height) {
            // Allocates storage of the new size and fills it from the framebuffer; GL_RGB keeps no
            // alpha.
            GLES20.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 0, 0, width, height, 0)
            texW = width
            texH = height
        } else {
            // Same size: the existing storage is refilled without reallocation.
            GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height)
        }
        GLES20.glViewport(0, 0, width, height)
        // Blending is off so the redrawn frame replaces the copied one instead of mixing with it.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glUseProgram(program)
        // With mirror on, uScale.x is -1, so the left corner aPos.x = -1 samples vTex.x = 1, the
        // right edge of the copy.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uScale"), if (mirror) -1f else 1f, if (flip) -1f else 1f)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0)
        val pos = GLES20.glGetAttribLocation(program, "aPos")
        GLES20.glEnableVertexAttribArray(pos)
        // QUAD holds the four clip-space corners in triangle-strip order, covering the whole
        // viewport with two triangles.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, QUAD)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(pos)
    }

    private fun buildProgram(): Int {
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(p, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glLinkProgram(p)
        return p
    }

    private fun shader(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        return s
    }

    private companion object {
        // Texture coordinates follow the position scaled by uScale, so -1 reads the frame mirrored.
        const val VERTEX = "attribute vec2 aPos; uniform vec2 uScale; varying vec2 vTex;" +
            "void main() { vTex = aPos * uScale * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }"
        const val FRAGMENT = "precision mediump float; varying vec2 vTex; uniform sampler2D uTex;" +
            "void main() { gl_FragColor = texture2D(uTex, vTex); }"
        /**
         * A direct buffer in native byte order for glVertexAttribPointer: 8 floats of 4 bytes,
         * with position reset to 0 so reading starts at the first vertex.
         */
        val QUAD: FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).apply { position(0) }
    }
}
