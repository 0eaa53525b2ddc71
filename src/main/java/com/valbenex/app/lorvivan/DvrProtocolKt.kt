@file:JvmName("DvrProtocolKt")

package com.valbenex.app.lorvivan

import java.util.Calendar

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
