/*
 * Maps the generic DVR operations onto this device's numbered commands, each sent through
 * DvrTransport.send with a small byte payload. Status frames are decoded by applyState into an
 * immutable LorvivanState copy. That state carries fileCount, which listFiles later uses to size
 * the file-list read. File-list entries are 6-byte packed records that decodeEntry turns into
 * named, timestamped DvrFile objects.
 */
package com.valbenex.app.lorvivan

import android.util.Log
import java.util.Calendar

/**
 * Протокол Lorvivan V1 для USB-видеорегистраторов.
 *
 * Особенности:
 *  - Копирование: `openRead` → `readChunk` в цикле → `closeRead`.
 *  - `seek` и `fileDuration` не поддерживаются.
 */
object LorvivanV1Protocol : DvrProtocol {

  /**
   * Log tag, used only by listFiles.
   */
  private const val TAG = "ValbeNex-LorvivanV1"

  override val family = DvrFamily.LORVIVAN_V1
  override val supportsSeek = false
  override val supportsWatermark = true
  /**
   * These match the 1..3 range that readVideoDuration accepts.
   */
  override val videoDurations = listOf(1, 2, 3)
  // Размер одного чанка при чтении файла (cmd 40).
  override val readChunkSize = 8192

  // --- коды команд ---
  private const val CMD_MODE = 0x00
  private const val CMD_REC = 0x01
  private const val CMD_LOCK = 0x02
  private const val CMD_PLAY = 0x03
  private const val CMD_MUTE = 0x06
  private const val CMD_PICTURE = 0x07
  private const val CMD_SET_TIME = 0x0B
  private const val CMD_PLAY_FILE = 0x0C
  private const val CMD_FORMAT = 0x0F
  private const val CMD_SET_VIDEO_DURATION = 0x1D
  private const val CMD_GET_VIDEO_DURATION = 0x1E
  private const val CMD_PLAY_FF = 0x14
  private const val CMD_PLAY_FB = 0x15
  private const val CMD_OPEN_READ = 0x27   // 39
  private const val CMD_READ_DATA = 0x28   // 40
  private const val CMD_CLOSE_READ = 0x24  // 36

  private const val CMD_WATER = 0x05

  // --- биты статуса (byte 0, uint16-LE) ---
  private const val BIT_PLIST = 0x0020  // список обновлён/нужен


  /**
   * Masks tested against the little-endian uint16 in frame bytes 0..1 inside applyState.
   */
  private const val BIT_SD = 0x0200
  private const val BIT_MUTE = 0x0400
  private const val BIT_WATER = 0x0800
  private const val BIT_PLAY = 0x1000
  private const val BIT_LOCK = 0x2000
  private const val BIT_REC = 0x4000
  private const val BIT_MODE = 0x8000

  /**
   * Sends with -1 in the three other positional arguments, and reports success for any
   * non-negative transport result.
   */
  private fun cmd(t: DvrTransport, cmd: Int, data: ByteArray): Boolean =
    t.send(-1, cmd, -1, -1, data) >= 0

  /**
   * Wraps a single-byte payload; toByte keeps only the low 8 bits of v.
   */
  private fun cmd1(t: DvrTransport, cmd: Int, v: Int): Boolean =
    cmd(t, cmd, byteArrayOf(v.toByte()))

  // --- status ---
  override fun isValidState(frame: ByteArray): Boolean =
    frame.size >= 200 && (0..8).any { frame[it].toInt() != 0 }

  /**
   * curStatus is derived from BIT_MODE, BIT_PLAY and the position at offset 4. For example, bits
   * 0x9000 gives PLAYING, and bits 0x8000 with current=12 gives PAUSED. With bits 0x8000 and
   * current=0, or whenever BIT_MODE is clear, the result is STOPPED. Every accepted frame sets
   * powerOn to true.
   */
  override fun applyState(frame: ByteArray, prev: LorvivanState): LorvivanState {
    val bits = frame.u16le(0)
    val playbackMode = bits and BIT_MODE != 0
    val playing = bits and BIT_PLAY != 0
    val current = frame.u16le(4)
    val curStatus = when {
      !playbackMode -> PlayState.STOPPED
      playing       -> PlayState.PLAYING
      current > 0   -> PlayState.PAUSED
      else          -> PlayState.STOPPED
    }
    // fileCount приходит в составе пакета статуса (offset 8). Берём его только
    // в режиме воспроизведения или если поднят BIT_PLIST, иначе оставляем прежний.
    val newFileCount =
      if (playbackMode || bits and BIT_PLIST != 0) frame.u16le(8) else prev.fileCount
    return prev.copy(
      powerOn = true,
      isRecording = bits and BIT_REC != 0,
      isProtect = bits and BIT_LOCK != 0,
      isAutoMute = bits and BIT_MUTE != 0,
      isWaterMark = bits and BIT_WATER != 0,
      cardInstalled = bits and BIT_SD != 0,
      playbackMode = playbackMode,
      curStatus = curStatus,
      current = current,
      totalSeconds = frame.u16le(2),
      // Номер прошивки: 28 байт ASCII с offset 28. Пустой блок не затирает
      // уже прочитанный номер.
      firmware = readAscii(frame, 28, 28).ifEmpty { prev.firmware },
      fileCount = newFileCount,
    )
  }

  /**
   * Always reports a single channel; videoDuration may become -1 if the read fails.
   */
  override fun afterConnect(t: DvrTransport, s: LorvivanState) =
    s.copy(dualCamera = false, channelCount = 1, videoDuration = readVideoDuration(t))

  // --- управление записью/состоянием ---
  override fun setRecording(t: DvrTransport, on: Boolean) = cmd1(t, CMD_REC, if (on) 1 else 0)
  override fun setLocked(t: DvrTransport, on: Boolean) = cmd1(t, CMD_LOCK, if (on) 1 else 0)
  override fun setMuted(t: DvrTransport, muted: Boolean) = cmd1(t, CMD_MUTE, if (muted) 1 else 0)
  override fun setWatermark(t: DvrTransport, on: Boolean) = cmd1(t, CMD_WATER, if (on) 1 else 0)
  override fun takePhoto(t: DvrTransport) = cmd1(t, CMD_PICTURE, 1)

  override fun formatCard(t: DvrTransport) = cmd1(t, CMD_FORMAT, 1)

  /**
   * The payload is seven bytes, with the year little-endian. For example, 2024 (0x07E8) is sent as
   * 0xE8, 0x07. Calendar's 0-based month is shifted to 1..12.
   */
  override fun syncTime(t: DvrTransport, c: Calendar): Boolean = cmd(
    t, CMD_SET_TIME, byteArrayOf(
      (c[Calendar.YEAR] and 0xFF).toByte(), ((c[Calendar.YEAR] shr 8) and 0xFF).toByte(),
      (c[Calendar.MONTH] + 1).toByte(), c[Calendar.DAY_OF_MONTH].toByte(),
      c[Calendar.HOUR_OF_DAY].toByte(), c[Calendar.MINUTE].toByte(),
      c[Calendar.SECOND].toByte()
    )
  )

  override fun setVideoDuration(t: DvrTransport, minutes: Int): Boolean =
    cmd(t, CMD_SET_VIDEO_DURATION, intToBytesLE(minutes))

  /**
   * send fills the 4-byte buffer, which is read as a little-endian uint32. A transport failure or
   * any value outside 1..3 yields -1.
   */
  override fun readVideoDuration(t: DvrTransport): Int {
    val buf = ByteArray(4)
    if (t.send(-1, CMD_GET_VIDEO_DURATION, -1, -1, buf) < 0) return -1
    val v = buf.u32le()
    // Валидный диапазон 1..3, всё остальное считаем недоступным.
    return if (v in 1..3) v else -1
  }

  /**
   * Always false for this family.
   */
  override fun setPreviewChannel(t: DvrTransport, channel: Int) = false  // нет двухканального live

  // --- режим воспроизведения (обязателен для чтения/воспроизведения) ---
  override fun setPlaybackMode(t: DvrTransport, on: Boolean): Boolean = cmd1(t, CMD_MODE, if (on) 1 else 0)

  // --- файлы ---
  // count берётся из статуса (offset 8), элементы по 6 байт.
  override fun listFiles(t: DvrTransport, type: DvrFileType, s: LorvivanState): List<DvrFile> {
    // This relies on applyState having stored the count, which it does only in playback mode or
    // when BIT_PLIST is set.
    val count = s.fileCount
    if (count <= 0) return emptyList()

    // Six bytes per entry, so count=3 reads an 18-byte body.
    val body = ByteArray(count * 6)
    val got = t.readFileList(body)
    Log.i(TAG, "Список файлов: count=$count, результат=$got")
    if (got < 0) return emptyList()

    val files = ArrayList<DvrFile>()
    for (i in 0 until count) {
      val e = body.copyOfRange(i * 6, i * 6 + 6)
      // Entries that decode to null are skipped, but each kept file still carries its position i
      // in the raw list.
      val parsed = decodeEntry(e, i) ?: continue
      if (parsed.type == type) files += parsed
    }
    // Newest first, by the decoded timestamp.
    return files.sortedByDescending { it.timeMs }
  }

  /**
   * Запись файла, 6 байт:
   * ```
   * +0  uint16  тип (флаги) | номер 12 бит
   * +2  uint16  дата: год 7 бит | месяц 4 | день 5
   * +4  uint16  время: часы 5 | мин 6 | 2×сек 5
   * ```
   * Имя собирается из префикса типа, номера и расширения.
   */
  private fun decodeEntry(e: ByteArray, index: Int): DvrFile? {
    // Example: tp=0x8007 gives "MOV00007.avi". With dw=0x586F the date is 2024, month 3, day 15.
    // With tm=0x53CA the time is 10:30:20; seconds are stored halved, so only even values occur.
    val tp = e.u16le(0)
    val dw = e.u16le(2)
    val tm = e.u16le(4)

    // The flags are checked in order, so an entry with both 0x1000 and 0x8000 set is classed as
    // LOCKED.
    val (prefix, type) = when {
      tp and 0x1000 != 0 -> "LOK" to DvrFileType.LOCKED
      tp and 0x8000 != 0 -> "MOV" to DvrFileType.VIDEO
      tp and 0x4000 != 0 -> "PHO" to DvrFileType.PHOTO
      // Ни один флаг типа не поднят — запись не используем.
      else -> return null
    }
    // Pads the 12-bit number to five digits. For example, 1234 becomes "00001234", and takeLast(5)
    // keeps "01234".
    val number = "0000${tp and 0xFFF}".takeLast(5)
    val ext = if (type == DvrFileType.PHOTO) ".jpg" else ".avi"

    val cal = Calendar.getInstance()
    // Calendar months are 0-based, hence the -1. The year field counts from 1980.
    cal.set(1980 + (dw shr 9), ((dw shr 5) and 0xF) - 1, dw and 0x1F,
            (tm shr 11) and 0x1F, (tm shr 5) and 0x3F, (tm and 0x1F) * 2)
    // Without this, leftover milliseconds from getInstance would make timeMs vary between calls
    // for the same entry.
    cal.set(Calendar.MILLISECOND, 0)

    return DvrFile("$prefix$number$ext", type, index, cal.timeInMillis)
  }

  // --- воспроизведение ---
  override fun play(t: DvrTransport, file: DvrFile): Boolean =
    cmd(t, CMD_PLAY_FILE, file.name.toByteArray()) && cmd1(t, CMD_PLAY, 1)

  /**
   * pause and stopPlay send the same CMD_PLAY 0 byte. resume sends the same CMD_PLAY 1 that play
   * issues after selecting the file.
   */
  override fun pause(t: DvrTransport): Boolean = cmd1(t, CMD_PLAY, 0)
  override fun resume(t: DvrTransport): Boolean = cmd1(t, CMD_PLAY, 1)
  override fun stopPlay(t: DvrTransport): Boolean = cmd1(t, CMD_PLAY, 0)
  override fun step(t: DvrTransport, forward: Boolean): Boolean =
    cmd1(t, if (forward) CMD_PLAY_FF else CMD_PLAY_FB, 1)

  /**
   * The name is encoded with Kotlin's default UTF-8. For example, "MOV00007.avi" is 12 bytes. The
   * buffer is padded to at least 4 bytes so the reply's uint32 size fits, while the declared
   * length stays the real name length.
   */
  override fun openRead(t: DvrTransport, file: DvrFile): Long {
    val name = file.name.toByteArray()
    val data = if (name.size >= 4) name.copyOf() else name.copyOf(4)  // минимум 4 байта
    if (t.send(-1, CMD_OPEN_READ, -1, -1, data, name.size) < 0) return -1L
    // The mask turns a negative Int into its unsigned value; for example, -1 becomes 4294967295. A
    // total of 0 is reported as -1.
    val total = data.u32le().toLong() and 0xFFFFFFFFL  // total bytes (uint32 unsigned)
    return if (total >= 1L) total else -1L
  }

  override fun readChunk(t: DvrTransport, index: Int, size: Int): ByteArray? {
    val buf = ByteArray(size)
    // On success the whole size-byte buffer is returned.
    if (t.send(-1, CMD_READ_DATA, -1, -1, buf, size) < 0) return null
    return buf
  }

  override fun closeRead(t: DvrTransport) {
    // The transport result is ignored; the call always sends a 1-byte zero payload.
    t.send(-1, CMD_CLOSE_READ, -1, -1, ByteArray(1), 1)
  }

  /**
   * Reports 0 for every file.
   */
  override fun fileDuration(t: DvrTransport, file: DvrFile) = 0

  override fun seek(t: DvrTransport, seconds: Int) = false
}
