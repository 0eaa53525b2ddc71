package com.valbenex.app.speedcam

/** Скоростная камера: точка + опциональный лимит скорости и направление. */
data class SpeedCam(
    val id: Long,
    val lat: Double,
    val lon: Double,
    val maxSpeed: Int?,
    val direction: Float?,
)
