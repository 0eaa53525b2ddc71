package com.valbenex.app.adas

import kotlin.math.abs
import kotlin.math.ln

/**
 * Прогноз столкновения с передним транспортом.
 *
 *  1. TTC оцениваем по тренду ширины бокса ведомого объекта в окне наблюдений
 *     (линейная регрессия логарифма ширины по времени).
 *  2. Доп. защёлка: на скорости от 30 км/ч бокс шире 0.55 кадра держится не меньше 1.5 с.
 *  3. Учитывается только устойчивый рост ширины (сближение).
 */
class CollisionWarning {

    @Volatile var lastTtc: Float? = null
        private set

    /** (время, ширина бокса) для ведомого объекта. */
    private val history = ArrayDeque<Pair<Long, Float>>()
    private var lastLead: Detection? = null
    private var closeSinceMs = 0L
    /** Сколько кадров подряд была опасность. */
    private var dangerStreak = 0

    /** true — опасность на грани столкновения (нужно срочное предупреждение). */
    fun update(lead: Detection?, nowMs: Long, speedKmh: Float?, sensitivity: Int): Boolean {
        if (lead == null) { reset(); return false }

        // Смена ведомого объекта — историю сбрасываем (другая машина, другая дистанция).
        lastLead?.let { if (!sameObject(it, lead)) { history.clear(); dangerStreak = 0; closeSinceMs = 0L } }
        lastLead = lead

        val w = lead.x2 - lead.x1
        history.addLast(nowMs to w)
        // The sample is stored before the speed and size checks, so history keeps filling at low
        // speed and is ready once the car speeds up.
        while (history.isNotEmpty() && nowMs - history.first().first > HISTORY_MS) history.removeFirst()

        // На стоянке/низкой скорости предупреждение не выдаём.
        if (speedKmh == null || speedKmh < 15f) { lastTtc = null; dangerStreak = 0; closeSinceMs = 0L; return false }

        // Слишком маленький бокс — объект далеко, дать точный TTC нельзя (шум). Молчим.
        if (w < MIN_BOX_W) { lastTtc = null; dangerStreak = 0; return false }

        val ttc = estimateTtc()
        lastTtc = ttc

        val ttcMax = when (sensitivity) {
            1 -> 1.6f
            3 -> 3.0f
            else -> 2.3f
        }
        // The lower bound of 0.1 s rejects degenerate estimates, and a null TTC never counts as
        // danger.
        val ttcDanger = ttc != null && ttc in 0.1f..ttcMax

        // Защёлка следования: на скорости от 30 км/ч бокс шире 0.55 кадра держится не меньше 1.5 с.
        if (speedKmh >= 30f && w > 0.55f) {
            if (closeSinceMs == 0L) closeSinceMs = nowMs
        } else closeSinceMs = 0L
        // A closeSinceMs of 0 means the latch is not running, so a nowMs of exactly 0 would not
        // start it.
        val closeFollow = closeSinceMs > 0 && nowMs - closeSinceMs >= 1500L

        val rawDanger = ttcDanger || closeFollow
        dangerStreak = if (rawDanger) dangerStreak + 1 else 0
        // Нужно 2+ кадра подряд — гасит одиночные выбросы регрессии.
        return dangerStreak >= 2
    }

    /**
     * Оценка времени до столкновения по экспоненциальному тренду ширины бокса.
     * Модель: ln(w(t)) = ln w0 + k·t ⇒ TTC = 1/k (когда k>0, т.е. сближаемся).
     */
    private fun estimateTtc(): Float? {
        // The estimate needs at least 6 samples spanning 0.9 s inside the 1.6 s window.
        if (history.size < 6) return null
        val t0 = history.first().first
        val spanMs = history.last().first - t0
        if (spanMs < 900L) return null // мало данных — оценка ненадёжна

        // Линейная регрессия ln(w) по t (сек). Значения ширин зажаты от нуля.
        val n = history.size
        var sx = 0.0; var sy = 0.0; var sxx = 0.0; var sxy = 0.0
        for ((ms, wRaw) in history) {
            val x = (ms - t0) / 1000.0
            // Widths are clamped to 1e-3 so that ln never receives zero or a negative width.
            val y = ln(wRaw.coerceAtLeast(1e-3f).toDouble())
            sx += x; sy += y; sxx += x * x; sxy += x * y
        }
        val denom = n * sxx - sx * sx
        if (abs(denom) < 1e-9) return null
        // This is the slope of ln(w) per second. For example, if the width grows from 0.10 to 0.15
        // within 1 s, k = ln 1.5 ≈ 0.405 and TTC ≈ 2.5 s.
        val k = (n * sxy - sx * sy) / denom // рост ln(w) в секунду
        // A k of 0.02 or less means TTC above 50 s, a shrinking box or a flat trend, so it is
        // reported as no estimate.
        if (k <= 0.02) return null          // не сближаемся устойчиво
        return (1.0 / k).toFloat()
    }

    fun reset() {
        history.clear(); lastLead = null; lastTtc = null; dangerStreak = 0; closeSinceMs = 0L
    }

    private companion object {
        // Окно наблюдений, мс.
        private const val HISTORY_MS = 1_600L
        // Доля ширины кадра, ниже которой бокс слишком мал для оценки.
        private const val MIN_BOX_W = 0.07f
    }
}
