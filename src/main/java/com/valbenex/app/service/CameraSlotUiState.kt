package com.valbenex.app.service

/**
 * Состояние одного слота UVC-камеры для главного экрана.
 */
data class CameraSlotUiState(
    val isRecording: Boolean = false
)
