package com.valbenex.app.adas

/**
 * Снимок состояния продвинутых помощников (детекция объектов + разметка полос).
 * Координаты боксов/полигонов — нормализованные 0..1.
 */
data class AdasState(
    /**
     * Распознавание видно (разметка полосы / объекты / дорожные знаки).
     */
    val enabled: Boolean = false,
    val running: Boolean = false,
    val laneRunning: Boolean = false,    // распознаётся ли сейчас полоса
    val lane: LaneResult = LaneResult(),
    val drivable: ByteArray? = null,
    val detections: List<Detection> = emptyList(),
    val armed: Boolean = false,           // помощники активны
    val laneFps: Float = 0f,              // скорость каждой модели отдельно
    val objectFps: Float = 0f,
    val signFps: Float = 0f,
    val laneEngine: String = "",          // на чём считается разметка
    val ttcSec: Float? = null,
    val light: LightColor = LightColor.NONE,
    val message: String = ""
)
