package com.valbenex.app.lorvivan

/**
 * Вариант библиотеки SDK: имя библиотеки и подпись для выбора.
 */
enum class FvsmLibVariant(val libName: String, val title: String) {
    A("fvsm_a", "Вариант 1 (из приложения для 2 камер)"),
    B("fvsm_b", "Вариант 2 (из приложения для 1 камеры)"),
}
