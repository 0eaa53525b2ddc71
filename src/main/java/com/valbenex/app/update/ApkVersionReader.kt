/*
 * Fetches an APK's package name, versionCode and versionName over HTTP by downloading only the
 * byte ranges it needs. read takes the file tail to find the ZIP end-of-central-directory record,
 * gets the central directory, finds the AndroidManifest.xml entry, then downloads that entry's
 * local header and data. The manifest bytes are inflated when deflated and passed to
 * parseManifest. parseManifest walks the binary XML chunks, keeping the string pool and
 * resource-id map, and reads the attributes of the first start element. Each failure along the way
 * ends as null: a non-206 reply, a missing record or a thrown exception.
 */
package com.valbenex.app.update

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater

/**
 * Читает versionCode/versionName APK по ссылке, не скачивая его целиком:
 * через HTTP Range берётся только AndroidManifest.xml (в бинарном XML) из архива.
 */
@Suppress("SwallowedException")
object ApkVersionReader {

    private const val TAG = "ValbeNex-Update"

    // attr-id из android.jar: versionCode / versionName
    private val ATTR_VERSION_CODE = android.R.attr.versionCode
    private val ATTR_VERSION_NAME = android.R.attr.versionName

    /**
     * Возвращает версию или null, если не удалось
     */
    fun read(url: String, totalLength: Long): ApkVersion? {
        // runCatching turns any exception from the range reads, buffer indexing or parsing into a
        // logged warning and null; the explicit return null statements leave read directly.
        return runCatching {
            // 1) хвост файла: конец ZIP-каталога (EOCD) и часть центрального каталога
            val tailSize = minOf(totalLength, 22L + 0xFFFF + 22L)
            // The tail is a 22-byte EOCD record, plus the largest possible 65535-byte ZIP comment,
            // plus 22 more bytes, capped at the file length. For a 5,000,000-byte file it spans
            // bytes 4,934,421..4,999,999, which is 65,579 bytes.
            val tail = range(url, totalLength - tailSize, totalLength - 1) ?: return null

            // 2) найти EOCD: ищем сигнатуру 0x06054b50 с конца
            val eocd = findEocd(tail) ?: run {
                Log.w(TAG, "APK: не найдено оглавление ZIP")
                return null
            }
            // EOCD fields are little-endian: offset 12 holds the central directory size and offset
            // 16 its start offset, both masked to unsigned 32-bit values.
            val eocdBuf = tail.toLittleEndianBuffer()
            val cdSize = eocdBuf.getInt(eocd + 12).toLong() and 0xFFFFFFFFL
            val cdOffset = eocdBuf.getInt(eocd + 16).toLong() and 0xFFFFFFFFL

            // 3) центральный каталог (берём из хвоста, если он начинается в его пределах)
            val cd = if (cdOffset >= (totalLength - tailSize)) {
                // каталог уже в пределах скачанного хвоста
                val rel = (cdOffset - (totalLength - tailSize)).toInt()
                // rel is the directory's position inside the tail, e.g. cdOffset 4,950,000 with
                // the tail starting at 4,934,421 gives 15,579; the copy is cut at the tail's end.
                tail.copyOfRange(rel, minOf(rel + cdSize.toInt(), tail.size))
            } else {
                // Otherwise the directory lies before the tail and costs one more request.
                range(url, cdOffset, cdOffset + cdSize - 1) ?: return null
            }

            // 4) запись AndroidManifest.xml в каталоге
            val entry = findEntry(cd, "AndroidManifest.xml") ?: run {
                Log.w(TAG, "APK: нет AndroidManifest.xml")
                return null
            }

            // 5) читаем локальный заголовок (30 байт) + данные манифеста
            val localHeader = range(url, entry.localOffset, entry.localOffset + 30 + 512 + 512 + entry.compSize)
                ?: return null
            // The requested range covers the 30-byte local header, 1024 bytes of room for the name
            // and extra fields, and the compressed data.
            val lh = localHeader.toLittleEndianBuffer()
            if (lh.getInt(0) != 0x04034b50) return null // не локальный заголовок
            // Name and extra lengths are taken from the local header, since its extra field can
            // differ in length from the central directory's; the data starts right after them.
            val nameLen = lh.getShort(26).toInt() and 0xFFFF
            val extraLen = lh.getShort(28).toInt() and 0xFFFF
            val dataOffsetInRange = 30 + nameLen + extraLen
            // If name plus extra fields outgrow the 1024 bytes of room, the data is not fully
            // inside the fetched bytes and the read gives up.
            if (dataOffsetInRange + entry.compSize > localHeader.size) return null

            val compressed = localHeader.copyOfRange(
                dataOffsetInRange,
                dataOffsetInRange + entry.compSize.toInt(),
            )

            // The uncompressed size from the central directory bounds the inflated output.
            val manifest = when (entry.method) {
                0 -> compressed // stored
                8 -> inflate(compressed, entry.uncompSize.toInt()) // deflate
                else -> return null
            }

            parseManifest(manifest)
        }.getOrElse {
            Log.w(TAG, "APK: чтение версии по частям не удалось: ${it.message}")
            null
        }
    }

    /** Скачивает байты [from]..[to] через HTTP Range; null, если сервер не отдаёт части (не 206). */
    private fun range(url: String, from: Long, to: Long): ByteArray? {
        // Each call opens its own connection, which is disconnected in finally; identity encoding
        // keeps the body uncompressed so its length matches the requested range.
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.setRequestProperty("Range", "bytes=$from-$to")
            conn.setRequestProperty("Accept-Encoding", "identity")
            // A 200 reply would carry the whole APK, so only 206 Partial Content is accepted.
            if (conn.responseCode != 206) {
                Log.w(TAG, "APK: сервер не отдает части файла (код ${conn.responseCode})")
                return null
            }
            // The range is inclusive: bytes=100-199 gives size 100. The loop stops at end of
            // stream, so the result can be shorter than requested.
            val size = (to - from + 1).toInt()
            val out = ByteArrayOutputStream(minOf(size, 16384).coerceAtLeast(0))
            conn.inputStream.use { input ->
                val chunk = ByteArray(16384)
                while (out.size() < size) {
                    val n = input.read(chunk, 0, minOf(16384, size - out.size()))
                    if (n < 0) break
                    out.write(chunk, 0, n)
                }
            }
            return out.toByteArray()
        } finally {
            conn.disconnect()
        }
    }

    private fun ByteArray.toLittleEndianBuffer(): ByteBuffer =
        ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * The scan runs backwards from the last offset where a 22-byte record fits, so the match
     * nearest the end wins; with no ZIP comment the EOCD sits at size - 22.
     */
    private fun findEocd(b: ByteArray): Int? {
        val buf = b.toLittleEndianBuffer()
        var i = b.size - 22
        while (i >= 0) {
            if (buf.getInt(i) == 0x06054b50) return i
            i--
        }
        return null
    }

    /**
     * Values from one central directory record, used to locate and decode the entry with a second
     * range request.
     */
    private class Entry(
        val method: Int,
        val compSize: Long,
        val uncompSize: Long,
        val localOffset: Long
    )

    /**
     * Walks 46-byte central directory headers while the signature 0x02014b50 matches. Each header
     * is followed by its name, extra and comment fields; a 19-byte name with no extra or comment
     * advances i by 65. Names are compared exactly.
     */
    private fun findEntry(cd: ByteArray, name: String): Entry? {
        val buf = cd.toLittleEndianBuffer()
        var i = 0
        while (i + 46 <= cd.size && buf.getInt(i) == 0x02014b50) {
            val method = buf.getShort(i + 10).toInt() and 0xFFFF
            val compSize = buf.getInt(i + 20).toLong() and 0xFFFFFFFFL
            val uncompSize = buf.getInt(i + 24).toLong() and 0xFFFFFFFFL
            val nameLen = buf.getShort(i + 28).toInt() and 0xFFFF
            val extraLen = buf.getShort(i + 30).toInt() and 0xFFFF
            val commentLen = buf.getShort(i + 32).toInt() and 0xFFFF
            val localOffset = buf.getInt(i + 42).toLong() and 0xFFFFFFFFL
            // A name running past the buffer ends the search with null.
            if (i + 46 + nameLen > cd.size) return null
            val entryName = String(cd, i + 46, nameLen, Charsets.UTF_8)
            if (entryName == name) {
                return Entry(method, compSize, uncompSize, localOffset)
            }
            i += 46 + nameLen + extraLen + commentLen
        }
        return null
    }

    /**
     * Inflater(true) expects raw deflate data without a zlib wrapper, which is how ZIP stores
     * entries. The output is capped at the expected size, or at four times the input when that
     * size is 0.
     */
    private fun inflate(data: ByteArray, size: Int): ByteArray {
        val inflater = Inflater(true)
        return try {
            inflater.setInput(data)
            val limit = if (size > 0) size else data.size * 4
            val out = ByteArrayOutputStream(minOf(limit, data.size * 4).coerceAtLeast(0))
            val chunk = ByteArray(16384)
            while (!inflater.finished() && out.size() < limit) {
                val n = inflater.inflate(chunk, 0, minOf(chunk.size, limit - out.size()))
                // No output while more input or a dictionary is needed means no progress is
                // possible, so the loop ends with what it has.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(chunk, 0, n)
            }
            out.toByteArray()
        } finally {
            inflater.end()
        }
    }

    // ── парсер Android Binary XML (только package / versionCode / versionName) ───────────────

    fun parseManifest(x: ByteArray): ApkVersion? {
        val buf = x.toLittleEndianBuffer()
        // Each chunk header holds type (2 bytes), header size (2) and total size (4); the file
        // header's own header size is where the first inner chunk begins.
        if (buf.getShort(0).toInt() and 0xFFFF != 0x0003) return null // RES_XML_TYPE
        var strings = listOf<String>()
        var resIds = intArrayOf()
        var pos = buf.getShort(2).toInt() and 0xFFFF // пропускаем заголовок файла

        // Chunks are visited in file order, so names and ids resolve only if the string pool and
        // resource map come before the first start element.
        while (pos + 8 <= x.size) {
            val type = buf.getShort(pos).toInt() and 0xFFFF
            val headerSize = buf.getShort(pos + 2).toInt() and 0xFFFF
            val chunkSize = buf.getInt(pos + 4)
            // A non-positive or overrunning chunk size stops parsing, which also rules out an
            // endless loop on size 0.
            if (chunkSize <= 0 || chunkSize > x.size - pos) return null
            when (type) {
                0x0001 -> strings = readStringPool(x, pos)
                // The resource map holds one 4-byte id per string index, e.g. a 48-byte chunk with
                // an 8-byte header holds 10 ids.
                0x0180 -> {
                    val count = (chunkSize - headerSize) / 4
                    resIds = IntArray(count) { buf.getInt(pos + headerSize + it * 4) }
                }
                0x0102 -> {
                    // START_ELEMENT: после заголовка ns(4), name(4), attrStart(2), attrSize(2), attrCount(2)
                    val base = pos + headerSize
                    val attrStart = buf.getShort(base + 8).toInt() and 0xFFFF
                    val attrSize = buf.getShort(base + 10).toInt() and 0xFFFF
                    val attrCount = buf.getShort(base + 12).toInt() and 0xFFFF
                    // code starts at -1, so an element without a positive versionCode yields null.
                    var code = -1L
                    var name = ""
                    var pkg = ""
                    for (a in 0 until attrCount) {
                        // Each attribute holds ns (4), name index (4), raw string index (4), size
                        // (2), reserved (1), type (1) and data (4), which puts the type at +15 and
                        // the data at +16.
                        val ab = base + attrStart + a * attrSize
                        val attrNameIdx = buf.getInt(ab + 4)
                        val rawVal = buf.getInt(ab + 8)
                        val valType = x[ab + 15].toInt() and 0xFF
                        val data = buf.getInt(ab + 16)
                        // An attribute matches by its resource id through the map or, failing
                        // that, by its plain name in the string pool.
                        val resId = if (attrNameIdx in resIds.indices) resIds[attrNameIdx] else 0
                        val attrName = strings.getOrElse(attrNameIdx) { "" }
                        when {
                            resId == ATTR_VERSION_CODE || attrName == "versionCode" -> {
                                // versionCode хранится как целое (TYPE_INT_DEC/TYPE_INT_HEX) или строкой
                                code = when {
                                    valType in 0x10..0x11 -> data.toLong() and 0xFFFFFFFFL
                                    else -> manifestString(rawVal, strings, valType, data).toLongOrNull() ?: -1L
                                }
                            }
                            resId == ATTR_VERSION_NAME || attrName == "versionName" ->
                                name = manifestString(rawVal, strings, valType, data)
                            attrName == "package" ->
                                pkg = manifestString(rawVal, strings, valType, data)
                        }
                    }
                    // решение принимается по первому элементу (<manifest>)
                    return if (code > 0) ApkVersion(packageName = pkg, versionCode = code, versionName = name) else null
                }
            }
            // Chunks other than the three handled types are skipped whole.
            pos += chunkSize
        }
        return null
    }

    private fun manifestString(
        rawValue: Int,
        strings: List<String>,
        valueType: Int,
        data: Int,
    ): String = when {
        // A non-negative raw value is a string-pool index and takes priority; type 0x03 indexes
        // the pool through data; integer types are rendered in decimal. Out-of-range indexes give
        // an empty string.
        rawValue >= 0 -> strings.getOrElse(rawValue) { "" }
        valueType == 0x03 -> strings.getOrElse(data) { "" }
        valueType in 0x10..0x11 -> data.toString()
        else -> ""
    }

    private fun readStringPool(x: ByteArray, p: Int): List<String> {
        val buf = x.toLittleEndianBuffer()
        // Offsets are relative to the chunk: count at +8, flags at +16, string data start at +20;
        // the per-string offset table follows the header.
        val count = buf.getInt(p + 8)
        val flags = buf.getInt(p + 16)
        val stringsStart = buf.getInt(p + 20)
        // Flag 0x100 marks UTF-8 strings; without it the strings are UTF-16LE.
        val utf8 = (flags and 0x100) != 0
        val idxStart = p + (buf.getShort(p + 2).toInt() and 0xFFFF)
        // The capacity is capped by the remaining bytes divided by 4, so a large count does not
        // preallocate a huge list.
        val out = ArrayList<String>(minOf(count, (x.size - idxStart).coerceAtLeast(0) / 4))
        for (i in 0 until count) {
            val off = p + stringsStart + buf.getInt(idxStart + i * 4)
            // Each string is decoded separately, so one bad entry becomes an empty string and
            // later indexes stay aligned.
            val s = runCatching {
                if (utf8) {
                    // [charLen, byteLen], каждая длина занимает 1 или 2 байта
                    var pos = off
                    // The character count is skipped; the byte count takes two bytes when its high
                    // bit is set, e.g. 0x81 followed by 0x2C gives byteLen 300.
                    pos += if (x[pos].toInt() and 0x80 != 0) 2 else 1
                    val b = x[pos].toInt() and 0xFF
                    var byteLen = b
                    if (b and 0x80 != 0) {
                        byteLen = ((b and 0x7F) shl 8) or (x[pos + 1].toInt() and 0xFF)
                        pos += 2
                    } else {
                        pos += 1
                    }
                    String(x, pos, byteLen, Charsets.UTF_8)
                } else {
                    var pos = off
                    // The length counts 16-bit units and extends to 31 bits through a second unit
                    // when the top bit is set; charLen * 2 is the byte count.
                    var charLen = buf.getShort(pos).toInt() and 0xFFFF
                    pos += 2
                    if (charLen and 0x8000 != 0) {
                        charLen = ((charLen and 0x7FFF) shl 16) or (buf.getShort(pos).toInt() and 0xFFFF)
                        pos += 2
                    }
                    String(x, pos, charLen * 2, Charsets.UTF_16LE)
                }
            }.getOrDefault("")
            out.add(s)
        }
        return out
    }
}
