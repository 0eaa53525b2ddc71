package com.valbenex.app.speedcam

/** UI-состояние виджета скоростных камер (вместе с признаком «вкл/выкл»). */
data class SpeedCamState(
    val enabled: Boolean = false,
    val ahead: CamAhead? = null,
    val loaded: Int = 0,
    val status: String = "",
)
