package com.valbenex.app.adas

/**
 * Состояние знаков:
 *  - speedLimit — активное ограничение скорости или null;
 *  - noOvertaking — действует запрет обгона.
 */
data class SignState(
    val speedLimit: Int? = null,
    val noOvertaking: Boolean = false
)
