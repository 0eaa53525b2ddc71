package com.valbenex.app.lorvivan

import java.io.File

/** Результат копирования ролика с рег-ра. */
sealed class CopyResult {
    data class Ok(val file: File) : CopyResult()       // успешно скопирован
    data class Exists(val file: File) : CopyResult()   // такой файл уже существует
    /**
     * Both values are byte counts, so the caller can show how much space is missing.
     */
    data class NoSpace(val need: Long, val free: Long) : CopyResult()  // мало места: нужно / свободно
    /**
     * Carries a readable message rather than an exception, so callers have no throwable to
     * rethrow.
     */
    data class Failed(val reason: String) : CopyResult()
}
