package com.valbenex.app.location

import android.os.SystemClock

/** Текущее состояние GPS для оверлея и трека. */
data class GpsInfo(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val speedKmh: Float = 0f,
    val hasFix: Boolean = false,
    val timestampMs: Long = 0L,
    /** Курс, градусы (0..360). При скорости ≤ 8 км/ч — null. */
    val bearing: Float? = null,
    /** Точность позиции в метрах. */
    val accuracyM: Float = 0f,
    /** Время фикса в системных часах (SystemClock.elapsedRealtime). */
    val elapsedMs: Long = 0L
) {
    /** Достаточно «свежий» фикс (моложе 4 с). */
    fun isFresh(nowElapsedMs: Long = SystemClock.elapsedRealtime()): Boolean =
        hasFix && nowElapsedMs - elapsedMs < 4000L
}
