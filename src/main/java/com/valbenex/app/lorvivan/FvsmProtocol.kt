/*
 * Drives one family of video recorders through a transport whose `send` either reads a reply into
 * a buffer (`IN`) or writes a command (`OUT`), counting any positive return as success.
 * `afterConnect` must run first, because it sets `textMode`, and that flag changes buffer sizes,
 * request values and reply parsing in most later calls. State frames are decoded by `applyState`
 * into a copy of the previous `LorvivanState`. Listing uses requests 5 (count) and 6 (names). A
 * download runs `openRead`, then repeated `readChunk`, then `closeRead`.
 */
package com.valbenex.app.lorvivan

import android.util.Log
import java.util.Calendar
import java.util.Locale
import kotlin.math.min

/**
 * Протокол регистраторов семейства FVSM. Прошивки, сообщающие переменную softversion в ответ на
 * текстовый запрос версии, работают в текстовом режиме; остальные — в бинарном.
 */
object FvsmProtocol : DvrProtocol {
    override val supportsWatermark = false

    private const val TAG = "ValbeNex-Fvsm"

    override val family = DvrFamily.FVSM
    override val supportsSeek = true
    override val supportsHwFlip = true
    override val videoDurations = listOf(1, 3, 5)

    /**
     * Регистратор отвечает текстовым протоколом (определяется в afterConnect).
     */
    @Volatile
    var textMode: Boolean = false
        private set
    /**
     * 31 KiB (31744 bytes) per chunk in text mode, 32 KiB (32768) in binary.
     */
    override val readChunkSize: Int
        get() = if (textMode) 31 * 1024 else 32 * 1024

    /**
     * Request-type bytes passed first to `t.send`: `IN` for requests whose reply fills the buffer,
     * `OUT` for commands.
     */
    private const val IN = 0xC2
    private const val OUT = 0x42

    /** Разбирает пары вида `var ключ="значение";`. */
    private fun keyValues(text: String): Map<String, String> {
        // Each pair runs from `var ` to the next `="` and `";`; a later duplicate key overwrites
        // an earlier one, and empty or pair-less text gives an empty map. Example: `var a="1";var
        // b="2";` yields a=1, b=2.
        val values = HashMap<String, String>()
        var at = text.indexOf("var ", 0)
        while (at >= 0) {
            val eq = text.indexOf("=\"", at)
            val end = text.indexOf("\";", at)
            // Parsing stops at the first malformed pair, keeping the pairs found before it.
            if (eq < 0 || end < 0 || eq > end) break
            values[text.substring(at + 4, eq).trim()] = text.substring(eq + 2, end).trim()
            at = text.indexOf("var ", end + 2)
        }
        return values
    }

    /**
     * The buffer's length is the expected reply size; the reply overwrites its contents.
     */
    private fun input(t: DvrTransport, req: Int, value: Int, index: Int, buf: ByteArray) =
        t.send(IN, req, value, index, buf) > 0

    /**
     * The default payload is built at call time, so it follows the current mode: 64 zero bytes in
     * text mode, 1 in binary. Callers pass `length = 0` to send no payload.
     */
    private fun out(
        t: DvrTransport,
        req: Int,
        value: Int = 0,
        index: Int = 0,
        data: ByteArray = ByteArray(if (textMode) 64 else 1),
        length: Int = data.size
    ) = t.send(OUT, req, value, index, data, length) > 0

    /**
     * Only a minimum length is checked; `applyState` still reads any byte past the end as 0.
     */
    override fun isValidState(frame: ByteArray) = frame.size >= 30

    private fun fwAtLeast(fw: String, v: String): Boolean {
        val pos = fw.indexOf("_v")
        // With fewer than seven characters from `_v` on, or no `_v` at all (including an empty
        // firmware string), the firmware counts as older.
        if (pos < 0 || fw.length < pos + 7) return false
        val ver = fw.substring(pos + 4, pos + 7)
        // Compared lexicographically, so "2.3" >= "2.2" holds; the three characters start two past
        // "_v", e.g. "ab_v1.2.5" yields "2.5".
        return ver >= v // три символа версии сравниваются как строки
    }

    override fun applyState(frame: ByteArray, prev: LorvivanState): LorvivanState {
        // Unsigned byte value, or 0 past the end of the frame.
        fun b(i: Int) = if (i < frame.size) frame[i].toInt() and 0xFF else 0
        val rec = b(0) == 1
        val playState = b(8) // 1 проигрывание, 2 пауза, прочее — стоп
        // Byte 16 is used as duration only in 1..10, otherwise the previous value stays. Free
        // space comes from `u16le` at offset 18 when the firmware version compares >= "2.2",
        // otherwise from byte 9.
        return prev.copy(
            recordingOn = rec,
            settingsReceived = true,
            masterOn = b(1) == 1,
            gpsLogOn = b(2) == 1,
            accelOn = b(6) == 1,
            col0Only = b(4) == 1,
            col0Rear = b(5) == 1,
            mirrorActive = b(3) != 0,
            videoDurationMin = b(16).let { if (it in 1..10) it else prev.videoDurationMin },
            // в текстовом режиме байт 10 — код разрешения, в бинарном разрешение не сообщается
            resolution = if (textMode) b(10) else -1,
            // байт 7 == 3 — режим обеих камер; канал предпросмотра при этом не меняется
            previewChannel =
                when (b(7)) {
                    2 -> 2
                    3 -> prev.previewChannel
                    else -> 1
                },
            dualPreview = prev.dualCamera && b(7) == 3,
            freeSpacePct = if (fwAtLeast(prev.firmware, "2.2")) u16le(frame, 18) else b(9),
            playState =
                if (rec) {
                    // While recording, playback is reported stopped whatever byte 8 holds.
                    PlayState.STOPPED
                } else {
                    when (playState) {
                        1 -> PlayState.PLAYING
                        2 -> PlayState.PAUSED
                        else -> PlayState.STOPPED
                    }
                }
        )
    }

    /**
     * These codes are the values reported in byte 10 by `applyState`; binary mode offers none.
     */
    override fun resolutions(): List<Pair<Int, String>> =
        if (textMode) listOf(1 to "720p", 6 to "1080p", 10 to "1296p") else emptyList()

    /**
     * In binary mode this returns false without sending; in text mode the code goes as request
     * 15's value.
     */
    override fun setResolution(t: DvrTransport, code: Int) =
        textMode && out(t, 15, code)

    // Горизонтальный поворот — REQ_MIRROR (70), вертикальный — REQ_FLIP (69).
    override fun sendOrientation(
        t: DvrTransport,
        horizontal: Boolean,
        value: Int
    ): Boolean {
        if (horizontal) return out(t, 70, value)
        return out(t, 69, value)
    }

    override fun afterConnect(t: DvrTransport, s: LorvivanState): LorvivanState {
        // Сначала текстовый запрос версии; без softversion в ответе — бинарный запрос.
        textMode = false
        var firmware = ""
        val text = ByteArray(512)
        // Request 163 fills 512 bytes. Leading and trailing bytes up to space, including NUL
        // padding, are trimmed before `softversion` is looked up. A failed request or a missing
        // key leaves firmware empty.
        if (input(t, 163, 0, 0, text)) {
            firmware = String(text, Charsets.US_ASCII).trim { it <= ' ' }
            firmware = keyValues(firmware)["softversion"].orEmpty()
        }
        if (firmware.isNotEmpty()) {
            textMode = true
        } else {
            val version = ByteArray(16)
            // Binary fallback: request 73, a 16-byte version read by `readAscii`.
            if (input(t, 73, 0, 0, version)) firmware = readAscii(version, 0, 16)
        }
        // Буква «D» тринадцатым символом версии — модель с двумя камерами.
        var dual = false
        if (firmware.length >= 13 && firmware[12] == 'D') {
            dual = true
        }
        Log.i(TAG, "Версия прошивки '$firmware', текстовый протокол: $textMode, две камеры: $dual")
        // An empty version keeps the previous firmware, but `dualCamera` is always replaced, so it
        // becomes false when no 'D' is found.
        return s.copy(firmware = firmware.ifEmpty { s.firmware }, dualCamera = dual)
    }

    // --- Управление -----------------------------------------------------------------------

    override fun setRecording(t: DvrTransport, on: Boolean) =
        out(t, if (on) 0x15 else 0x16)
    override fun setLocked(t: DvrTransport, on: Boolean) = out(t, 0x48, if (on) 1 else 0)
    override fun setMuted(t: DvrTransport, muted: Boolean) = out(t, 0x17, if (muted) 1 else 0)
    /**
     * Binary mode sends the photo command with no payload; text mode sends the default 64 zero
     * bytes.
     */
    override fun takePhoto(t: DvrTransport) =
        if (textMode) out(t, 0x14) else out(t, 0x14, length = 0)
    /**
     * Sixteen zero bytes as payload, in either mode.
     */
    override fun formatCard(t: DvrTransport) = out(t, 0x18, data = ByteArray(16))

    override fun syncTime(t: DvrTransport, c: Calendar): Boolean {
        val fields = intArrayOf(
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY),
            c.get(Calendar.MINUTE),
            c.get(Calendar.SECOND)
        )
        // Six fields, each a 16-bit little-endian pair, in 12 bytes. `Calendar.MONTH` is
        // zero-based, hence the +1. Example: minute 45 becomes bytes 0x2D, 0x00.
        val data = ByteArray(12)
        for (i in fields.indices) {
            data[i * 2] = (fields[i] and 0xFF).toByte()
            data[i * 2 + 1] = ((fields[i] shr 8) and 0xFF).toByte()
        }
        return out(t, 0x1C, data = data)
    }

    override fun setVideoDuration(t: DvrTransport, minutes: Int) =
        out(t, 0x10, minutes)

    override fun setPreviewChannel(t: DvrTransport, channel: Int) =
        out(t, 0xA1, channel)

    /**
     * Returns false without sending anything.
     */
    override fun setWatermark(t: DvrTransport, on: Boolean) = false

    override fun setPlaybackMode(t: DvrTransport, on: Boolean) =
        out(t, 0x01, if (on) 1 else 0)

    // --- Список и воспроизведение ----------------------------------------------------------

    private fun typeCode(type: DvrFileType): Int =
        when (type) {
            // Front and rear video share code 0; the channel passed as index tells them apart.
            DvrFileType.VIDEO, DvrFileType.VIDEO_REAR -> 0
            DvrFileType.LOCKED -> 1
            DvrFileType.PHOTO -> 3
        }

    override fun listFiles(
        t: DvrTransport,
        type: DvrFileType,
        s: LorvivanState
    ): List<DvrFile> {
        val code = typeCode(type)
        val channel = if (type == DvrFileType.VIDEO_REAR) 1 else 0
        val names =
            if (textMode) {
                listNamesText(t, code, channel)
            } else {
                // In binary mode a failed count request gives an empty list. The text path already
                // returns an empty list on failure.
                listNamesBinary(t, code, channel) ?: return emptyList()
            }
        // При двух камерах имена содержат ch0 (передняя) или ch1 (задняя); файлы чужого канала отсеиваем.
        val channelNeedle =
            if (s.dualCamera) {
                when (type) {
                    DvrFileType.VIDEO -> "ch0"
                    DvrFileType.VIDEO_REAR -> "ch1"
                    else -> null
                }
            } else {
                null
            }
        val files = ArrayList<DvrFile>()
        // `i` is the position in the returned name list, counted before empty or other-channel
        // names are skipped.
        for ((i, name) in names.withIndex()) {
            if (name.isEmpty()) continue
            // Names without "ch" are always kept, even when filtering by channel.
            if (channelNeedle != null && name.contains("ch") && !name.contains(channelNeedle)) continue
            files += DvrFile(name, type, i, timeFromName(name))
        }
        // Newest first, using the time parsed by `timeFromName`.
        return files.sortedByDescending { it.timeMs }
    }

    private fun listNamesBinary(t: DvrTransport, code: Int, channel: Int): List<String>? {
        val count = ByteArray(4)
        if (!input(t, 5, code, channel, count)) return null
        val total = u32le(count, 0)
        Log.i(TAG, "Файлов (тип $code): $total")
        // A count of zero, or one read as negative, means no name requests are made.
        if (total <= 0) return emptyList()
        val names = ArrayList<String>(total)
        // Имена по 64 байта, не больше 512 за запрос; Index — номер первого файла.
        var from = 0
        while (from < total) {
            // Example: 1200 files are fetched as 512 from 0, 512 from 512, and 176 from 1024.
            val n = min(512, total - from)
            val chunk = ByteArray(n * 64)
            // A failed batch stops the loop, and the names read so far are returned.
            if (!input(t, 6, code, from, chunk)) break
            for (i in 0 until n) names.add(readAscii(chunk, i * 64, 64))
            from += n
        }
        return names
    }

    private fun listNamesText(t: DvrTransport, code: Int, channel: Int): List<String> {
        val info = ByteArray(256)
        if (!input(t, 5, code, channel, info)) return emptyList()
        val total =
            keyValues(String(info, Charsets.US_ASCII))["count"]?.toIntOrNull() ?: 0
        Log.i(TAG, "Файлов (тип $code, текстовый протокол): $total")
        val names = ArrayList<String>(total)
        // До 100 имён за запрос; Index несёт первый и последний номер. Имена разделены «;»,
        // в результат идут только файлы с известными расширениями.
        var from = 0
        while (from < total) {
            val to = min(total, from + 100)
            // The first index goes in the high 16 bits and the last in the low 16. Example: from
            // 100, to 200 gives (100 shl 16) or 199 = 0x006400C7.
            val query = (from shl 16) or ((to - 1) and 0xffff)
            val chunk = ByteArray((to - from) * 64)
            if (!input(t, 6, code, query, chunk)) break
            val flat = String(chunk, Charsets.US_ASCII).trim { it <= ' ' }
            for (raw in flat.split(';')) {
                val name = raw.trim { it <= ' ' }
                val ext = name.lowercase(Locale.ROOT)
                // The check ignores case; empty pieces and other extensions are dropped.
                if (ext.endsWith(".mp4") ||
                    ext.endsWith(".mov") ||
                    ext.endsWith(".jpg") ||
                    ext.endsWith(".avi")
                ) {
                    names.add(name)
                }
            }
            from = to
        }
        return names
    }

    override fun fileDuration(t: DvrTransport, file: DvrFile): Int {
        // В текстовом режиме длительность не запрашивается.
        if (textMode) return 0
        val buf = ByteArray(16)
        // Request 7 takes the type code as value and the list position as index. The duration is
        // read from bytes 8–11; a failure gives 0.
        return if (input(t, 7, typeCode(file.type), file.index, buf)) u32le(buf, 8) else 0
    }

    override fun play(t: DvrTransport, file: DvrFile): Boolean {
        // Kotlin encodes the name as UTF-8. Names over 64 bytes are refused without sending, and
        // shorter ones are zero-padded to 64.
        val name = file.name.toByteArray()
        if (name.size > 64) return false
        val data = ByteArray(64)
        System.arraycopy(name, 0, data, 0, name.size)
        return out(t, 0x08, typeCode(file.type), data = data)
    }

    override fun pause(t: DvrTransport) = out(t, 0x09)
    override fun resume(t: DvrTransport) = out(t, 0x0C)
    override fun stopPlay(t: DvrTransport) = out(t, 0x0A)
    /**
     * Not supported: returns false without sending.
     */
    override fun step(t: DvrTransport, forward: Boolean) = false

    /**
     * Text mode passes seconds as the request value with the default payload. Binary mode sends
     * value 0 and the seconds as `intToBytesLE` data.
     */
    override fun seek(t: DvrTransport, seconds: Int) =
        if (textMode) out(t, 0x32, seconds) else out(t, 0x32, data = intToBytesLE(seconds))

    override fun openRead(t: DvrTransport, file: DvrFile): Long {
        val name = file.name.toByteArray()
        if (name.size > 64) return -1
        if (textMode) {
            // Текстовый протокол: размер берётся из ответа INFO, затем файл открывается.
            val info = ByteArray(256)
            System.arraycopy(name, 0, info, 0, name.size)
            // INFO request 7 with value 3; the name written into the buffer is overwritten by the
            // reply.
            if (t.send(IN, 7, 3, 0, info) <= 0) {
                return -1
            }
            val rx = String(info, Charsets.US_ASCII)
            val size =
                Regex("size\\s*=\\s*\"?(\\d+)").find(rx)?.groupValues?.get(1)?.toLongOrNull()
            if (size == null || size < 1) {
                return -1
            }
            val open = ByteArray(64)
            System.arraycopy(name, 0, open, 0, name.size)
            if (t.send(
                    OUT,
                    0x50,
                    typeCode(file.type),
                    0,
                    open
                ) <= 0
            ) {
                return -1
            }
            // Ответ с «Fail» — файл не открылся.
            if (String(open, Charsets.US_ASCII).contains("Fail", ignoreCase = true)) {
                return -1
            }
            return size
        }
        val request = ByteArray(64)
        System.arraycopy(name, 0, request, 0, name.size)
        // Binary mode opens with 0x50, then reads the 4-byte size with 0x51.
        if (t.send(OUT, 0x50, typeCode(file.type), 0, request) <= 0) return -1
        val size = ByteArray(4)
        if (t.send(IN, 0x51, 0, 0, size) <= 0) return -1
        // Размер — беззнаковое 32-битное число.
        val total = u32le(size, 0).toLong() and 0xffffffffL
        // A zero size is reported as failure (-1).
        return if (total < 1) -1 else total
    }

    override fun readChunk(
        t: DvrTransport,
        index: Int,
        size: Int
    ): ByteArray? {
        val buf = ByteArray(size)
        // В текстовом режиме передаётся размер блока, в бинарном — его номер.
        val value = if (textMode) size else index
        // Returns null when `send` fails; otherwise the whole `size`-byte buffer is returned.
        return if (t.send(IN, 0x52, value, 0, buf, size) <= 0) null else buf
    }

    override fun closeRead(t: DvrTransport) {
        if (textMode) {
            // The close result is ignored in both modes. Text mode sends 64 zero bytes; binary
            // sends a one-byte buffer with length 0.
            t.send(OUT, 0x53, 0, 0, ByteArray(64))
        } else {
            t.send(OUT, 0x53, 0, 0, ByteArray(1), 0)
        }
    }

    /**
     * Always -1, with no request sent.
     */
    override fun readVideoDuration(t: DvrTransport): Int = -1
}
