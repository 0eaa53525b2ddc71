package com.valbenex.app.speedcam

/** UI-состояние базы камер. */
data class CamDbState(
    val cams: Int = 0,
    val sizeBytes: Long = 0,
    val updatedAtMs: Long = 0,
    val downloading: Boolean = false,
    val progressBytes: Long = 0,
    val error: String = "",
    val waitingGps: Boolean = false,
)
