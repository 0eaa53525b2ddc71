package com.valbenex.app.service

import com.valbenex.app.data.CameraFlip

/**
 * Snapshot of the conditions the mini stream depends on; compared by value (data class
 * equality).
 */
internal data class MiniWanted(
    val foreground: Boolean,
    val connected: Boolean,
    val enabled: Boolean,
    val h264: Boolean,
    val flip: CameraFlip
)
