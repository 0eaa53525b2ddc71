package com.valbenex.app.adas

/**
 * cls, prob, position and size of one sign detection.
 */
data class SignHit(val cls: Int, val prob: Float, val x: Float, val y: Float, val size: Float)
