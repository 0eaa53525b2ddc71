package com.valbenex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Цвета интерфейса регистратора: тёмные панели и кнопки, яркие цвета состояний,
 * на которых белый текст остаётся читаемым.
 */
val dvrRed = Color(0xFFFF3B30)
val dvrGreen = Color(0xFF34C759)
val dvrYellow = Color(0xFFFFD60A)
val dvrBlue = Color(0xFF2196F3)
/**
 * Values are 0xAARRGGBB, so the leading FF makes these state colours opaque, unlike panelBg and
 * buttonBg.
 */
val dvrCyan = Color(0xFF31CEFF)

/** Translucent dark backing for text and chips drawn over the video. */
val panelBg = Color(0xB3000000)

/** Idle background of buttons; lit buttons are filled with their state colour instead. */
val buttonBg = Color(0xCC2C2C2E)

