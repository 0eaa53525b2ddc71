package com.valbenex.app.data

/**
 * Preview defaults to 1280x720; recordings split every 3 minutes and need at least 500 MB free.
 */
data class DvrSettings(
    val previewWidth: Int = 1280,
    val previewHeight: Int = 720,
    val mirrorHorizontal: Boolean = false,
    val mirrorVertical: Boolean = false,
    val segmentDurationMin: Int = 3,
    val minFreeSpaceMb: Long = 500,
    val recordAudio: Boolean = true
)
