package com.valbenex.app.service

import com.valbenex.app.adas.AdasEngine

/** Forwards camera frames to the ADAS engine. */
internal class FrameListener(private val engine: AdasEngine) : (ByteArray) -> Unit {
    /**
     * Runs on each camera frame; the frame array goes to the engine as is.
     */
    override fun invoke(frame: ByteArray) = engine.onFrame(frame)
}
