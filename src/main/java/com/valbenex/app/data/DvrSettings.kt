/*
 * Holds the recorder's settings (preview size, mirroring, segment minutes, free-space floor in MB,
 * audio), with defaults from Constants.
 */
package com.valbenex.app.data

import com.valbenex.app.util.Constants

/**
 * Every field has a default, so DvrSettings() alone is complete; change single fields with copy().
 */
data class DvrSettings(
    val previewWidth: Int = Constants.DEFAULT_PREVIEW_WIDTH,
    val previewHeight: Int = Constants.DEFAULT_PREVIEW_HEIGHT,
    val mirrorHorizontal: Boolean = false,
    val mirrorVertical: Boolean = false,
    val segmentDurationMin: Int = Constants.DEFAULT_SEGMENT_DURATION_MIN,
    val minFreeSpaceMb: Long = Constants.DEFAULT_MIN_FREE_SPACE_MB,
    val recordAudio: Boolean = true
)
