package com.valbenex.app.lorvivan

import java.util.Calendar

/**
 * Протокол управления регистраторами разных семейств. Реализация выбирается
 * по семейству через [forFamily].
 */
interface DvrProtocol {
    /** Семейство, к которому относится протокол. */
    val family: DvrFamily

    val supportsWatermark: Boolean
    val supportsSeek: Boolean
    /**
     * Defaults to false, so only protocols that override it offer hardware flip.
     */
    val supportsHwFlip: Boolean get() = false

    /** Список файлов заданного типа. */
    fun listFiles(t: DvrTransport, type: DvrFileType, s: LorvivanState): List<DvrFile>

    /** Применяет кадр состояния к предыдущему состоянию. */
    fun applyState(frame: ByteArray, prev: LorvivanState): LorvivanState?

    /** Вызывается после подключения; возвращает обновлённое состояние. */
    fun afterConnect(t: DvrTransport, s: LorvivanState): LorvivanState

    /** Проверка валидности кадра состояния. */
    fun isValidState(frame: ByteArray): Boolean

    /** Переключает канал превью. */
    fun setPreviewChannel(t: DvrTransport, channel: Int): Boolean

    /** Включает/выключает запись. */
    fun setRecording(t: DvrTransport, on: Boolean): Boolean

    /** Доступные длительности ролика. */
    val videoDurations: List<Int>

    /** Разрешения: код и название. По умолчанию пусто. */
    fun resolutions(): List<Pair<Int, String>> = emptyList()

    /** Снимок. */
    fun takePhoto(t: DvrTransport): Boolean

    /** Включает/выключает водяной знак. */
    fun setWatermark(t: DvrTransport, on: Boolean): Boolean

    /**
     * Toggles the lock flag; locked files are listed under DvrFileType.LOCKED.
     */
    fun setLocked(t: DvrTransport, on: Boolean): Boolean

    /** Задаёт длительность ролика в минутах. */
    fun setVideoDuration(t: DvrTransport, minutes: Int): Boolean

    /** Задаёт разрешение по коду из [resolutions]; по умолчанию не поддерживается. */
    fun setResolution(t: DvrTransport, code: Int): Boolean = false

    /** Включает/выключает режим воспроизведения. */
    fun setPlaybackMode(t: DvrTransport, on: Boolean): Boolean

    /** Задаёт позицию воспроизведения в секундах. */
    fun seek(t: DvrTransport, seconds: Int): Boolean

    /** Отправляет ориентацию; по умолчанию не поддерживается. */
    fun sendOrientation(t: DvrTransport, horizontal: Boolean, value: Int): Boolean = false

    /** Форматирует карту памяти. */
    fun formatCard(t: DvrTransport): Boolean

    /**
     * Открывает чтение файла. Байты читаются через [readChunk], закрытие — [closeRead].
     * -1 — не поддерживается.
     */
    fun openRead(t: DvrTransport, file: DvrFile): Long = -1L

    /** Следующий кусок не больше size байт открытого чтения либо null. */
    fun readChunk(t: DvrTransport, index: Int, size: Int): ByteArray? = null

    /** Закрывает открытое чтение. */
    fun closeRead(t: DvrTransport) {}

    /** Размер чанка для [readChunk]; 0 — не задан. */
    val readChunkSize: Int get() = 0

    /**
     * Playback control calls return true on success; step moves one unit backward or forward.
     */
    fun play(t: DvrTransport, file: DvrFile): Boolean
    fun stopPlay(t: DvrTransport): Boolean
    fun step(t: DvrTransport, forward: Boolean): Boolean
    fun pause(t: DvrTransport): Boolean
    fun resume(t: DvrTransport): Boolean

    /** Включает/выключает звук. */
    fun setMuted(t: DvrTransport, muted: Boolean): Boolean

    /** Длительность ролика, считанная с регистратора. */
    fun readVideoDuration(t: DvrTransport): Int

    /** Длительность файла в секундах, считанная с регистратора; 0 — неизвестна. */
    fun fileDuration(t: DvrTransport, file: DvrFile): Int

    /** Синхронизирует время регистратора. */
    fun syncTime(t: DvrTransport, c: Calendar): Boolean

    companion object {
        /**
         * The when has no else branch, so adding a DvrFamily entry will not compile until it is
         * mapped here.
         */
        fun forFamily(family: DvrFamily): DvrProtocol = when (family) {
            DvrFamily.LORVIVAN_V1 -> LorvivanV1Protocol
            DvrFamily.FVSM, DvrFamily.FVSM_FILE -> FvsmProtocol
        }
    }
}
