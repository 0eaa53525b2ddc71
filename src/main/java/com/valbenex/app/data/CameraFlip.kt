package com.valbenex.app.data

/**
 * Per-camera view transforms: [mirror] flips left↔right, [flip] flips upside-down.
 */
data class CameraFlip(val mirror: Boolean = false, val flip: Boolean = false)
