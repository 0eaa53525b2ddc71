package com.valbenex.app.lorvivan

/** Состояние воспроизведения на устройстве. */
enum class PlayState { STOPPED, PLAYING, PAUSED }
