package com.valbenex.app.adas

/** Найденный объект: класс, нормализованный бокс 0..1 (x1,y1 — левый-верхний), уверенность. */
data class Detection(
    val kind: ObjectKind,
    val x1: Float, val y1: Float, val x2: Float, val y2: Float,
    val score: Float,
    /** Признак опасного объекта. */
    val hazard: Boolean = false
)
