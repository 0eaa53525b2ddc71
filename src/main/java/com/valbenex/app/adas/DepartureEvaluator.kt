package com.valbenex.app.adas

/**
 * Оценка выезда из полосы (LDW — lane-departure warning).
 *
 * Сравниваем смещение машины (carX) от центра полосы между левой и правой линиями
 * с порогом, зависящим от чувствительности:
 *  • смещение вправо больше порога → уходим вправо;
 *  • то же — влево.
 * Если так выезд не найден, проверяем, не лежит ли одна из линий рядом с carX.
 * Нужно несколько подтверждающих кадров подряд, чтобы отсечь одиночные ошибки разметки.
 */
class DepartureEvaluator(private val framesRequired: Int = 3) {

    private var last = Departure.NONE
    private var frames = 0

    /**
     * @param left/right     видимые боковые линии разметки (нормализованные)
     * @param sensitivity    1 — низкая, 3 — высокая, иначе средняя; определяет порог смещения
     * @param carX           0..1; положение машины по горизонтали, по умолчанию центр кадра
     * @return               (смещение от центра полосы в долях её ширины, >0 — вправо, <0 — влево;
     *                        подтверждённый Departure)
     */
    fun evaluate(
        left: LaneLine?,
        right: LaneLine?,
        sensitivity: Int,
        carX: Float = 0.5f
    ): Pair<Float?, Departure> {
        // Порог смещения (в долях ширины полосы), от которого срабатывает тревога. Больше — позже.
        val margin = when (sensitivity) {
            1 -> 0.32f
            3 -> 0.20f
            else -> 0.26f
        }

        var off: Float? = null
        var raw = Departure.NONE

        if (left != null && right != null) {
            // Only x1 of each line is used as its horizontal position, and width must be positive
            // for the range check to pass.
            val width = right.x1 - left.x1 // ширина полосы в кадре
            // Нужна правдоподобная ширина полосы, чтобы понимать смещение.
            if (width in 0.25f..1.4f) {
                val center = (left.x1 + right.x1) / 2f
                // For example, with left 0.2, right 0.8 and carX 0.7, center is 0.5 and off ≈
                // 0.33. That is above the medium margin of 0.26, so the result is RIGHT.
                off = (carX - center) / width   // >0 уезжаем вправо, <0 влево
                when {
                    off < -margin -> raw = Departure.LEFT
                    off > margin -> raw = Departure.RIGHT
                }
            }
        }
        // Фолбэк: если с одной стороны линия рядом с carX — едем на неё.
        if (raw == Departure.NONE) {
            // The fallback fires when a line lies within ±0.1 of carX; the left line is checked
            // first.
            if (left != null && left.x1 > carX - 0.1f && left.x1 < carX + 0.1f) raw = Departure.LEFT
            else if (right != null && right.x1 < carX + 0.1f && right.x1 > carX - 0.1f) raw = Departure.RIGHT
        }

        // Counts consecutive frames on the same side. A switch of side restarts the count at 1,
        // and NONE resets it to 0.
        frames = if (raw == Departure.NONE) 0 else if (raw == last) frames + 1 else 1
        last = raw
        // The offset is returned even when the departure is not yet confirmed. It is null if a
        // line is missing or the width is implausible.
        return off to (if (frames >= framesRequired) raw else Departure.NONE)
    }

    fun reset() { last = Departure.NONE; frames = 0 }
}
