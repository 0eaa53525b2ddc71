package com.valbenex.app.update

/** Состояние обновления приложения (доступность/загрузка/прогресс/проверка). */
data class UpdateState(
    val available: Boolean = false,
    val versionName: String = "",
    val versionCode: Long = 0,
    val prompt: Boolean = false,
    val downloading: Boolean = false,
    val progress: Int = 0,
    val error: String = "",
    val signatureMismatch: Boolean = false,
    val checking: Boolean = false,
    val checkResult: String = "",
    /** История версий. */
    val notes: List<VersionNotes> = emptyList(),
)
