package com.valbenex.app.lorvivan

/** Файл видеорегистратора (ролик или фото). */
data class DvrFile(
    val name: String,
    val type: DvrFileType,
    val index: Int,             // позиция файла в списке
    val timeMs: Long,           // время файла, мс
    val durationSec: Int = 0,   // длительность, с; 0 если неизвестна
)
