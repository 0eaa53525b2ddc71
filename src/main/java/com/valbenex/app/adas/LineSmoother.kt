package com.valbenex.app.adas

/**
 * Exponentially smooths a two-coefficient line fit to kill per-frame jitter.
 * Tolerates a few missing frames before clearing, so a line doesn't blink out
 * for one bad frame.
 */
class LineSmoother(private val k: Float = 0.35f, private val maxMisses: Int = 8) {
    private var value: FloatArray? = null
    private var misses = 0

    fun update(current: FloatArray?): FloatArray? {
        if (current == null) {
            misses++
            if (misses > maxMisses) value = null
            return value
        }
        misses = 0
        val v = value
        value = if (v == null) current
                else FloatArray(2) { i -> v[i] + (current[i] - v[i]) * k }
        return value
    }

    fun reset() { value = null; misses = 0 }
}
