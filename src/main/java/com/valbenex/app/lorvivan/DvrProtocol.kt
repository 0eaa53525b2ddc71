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

/** Время из имени файла вида "YYYYMMDD_HHMMSS" -> мс; 0 если не вышло. */
fun timeFromName(name: String): Long {
    // Separators between date parts are optional, so both "20240105_123000" and "20240105123000"
    // match; the year must start with 20.
    val m = Regex("(20\\d{2})[-_]?(\\d{2})[-_]?(\\d{2})[-_]?(\\d{2})(\\d{2})(\\d{2})").find(name) ?: return 0L
    val g = m.groupValues
    return runCatching {
        val c = Calendar.getInstance()
        // Calendar months are zero-based, so "01" becomes 0.
        c.set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].toInt())
        // Clears the milliseconds left over from getInstance(), so equal names give equal times.
        c.set(Calendar.MILLISECOND, 0)
        c.timeInMillis
    }.getOrDefault(0L)
}

/** Беззнаковое 16-битное little-endian число с offset [off]. */
@JvmName("u16leAt")
fun ByteArray.u16le(off: Int): Int = (this[off].toInt() and 0xFF) or ((this[off + 1].toInt() and 0xFF) shl 8)

/** 32-битное little-endian число с offset [off]; беззнаковость — на вызывающем. */
@JvmName("u32leAt")
fun ByteArray.u32le(off: Int = 0): Int = u16le(off) or (u16le(off + 2) shl 16)

fun u16le(b: ByteArray, off: Int): Int = b.u16le(off)

fun u32le(b: ByteArray, off: Int): Int = b.u32le(off)

/** ASCII из [len] байт с offset [off] до первого нуля, без пробелов по краям; "" если пусто. */
fun readAscii(b: ByteArray, off: Int, len: Int): String {
    val end = (off until minOf(off + len, b.size)).firstOrNull { b[it].toInt() == 0 } ?: minOf(off + len, b.size)
    return String(b, off, end - off, Charsets.US_ASCII).trim()
}

/** 4 байта little-endian. */
fun intToBytesLE(v: Int): ByteArray = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())
