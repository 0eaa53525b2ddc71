/*
 * Builds ONNX Runtime sessions from app assets, preferring the XNNPACK provider and rebuilding
 * with plain CPU options if that attempt throws. All sessions share one lazily created
 * environment, and directFloatBuffer supplies the native-order float buffers used as model input.
 */
package com.valbenex.app.adas

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * ONNX Runtime: сессии с XNNPACK, при его недоступности — обычный CPU.
 */
object OrtModels {

    val env: OrtEnvironment by lazy { OrtEnvironment.getEnvironment() }

    fun createSession(context: Context, asset: String, threads: Int): OrtSession {
        // Read outside the try, so a missing asset propagates instead of triggering the CPU
        // fallback.
        val bytes = context.assets.open(asset).use { it.readBytes() }
        return try {
            val opts = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                // Threads go to XNNPACK, so runtime intra-op parallelism stays at one.
                setIntraOpNumThreads(1) // потоки отдаём XNNPACK
                addXnnpack(mapOf("intra_op_num_threads" to threads.toString()))
            }
            env.createSession(bytes, opts).also { Log.i("ValbeNex-AI", "$asset: XNNPACK, потоков $threads") }
        } catch (t: Throwable) {
            Log.w("ValbeNex-AI", "$asset: XNNPACK недоступен (${t.message}), используем CPU")
            val opts = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                setIntraOpNumThreads(threads)
            }
            env.createSession(bytes, opts)
        }
    }

    /**
     * Four bytes per float, in native byte order.
     */
    fun directFloatBuffer(size: Int): FloatBuffer =
        ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
}
