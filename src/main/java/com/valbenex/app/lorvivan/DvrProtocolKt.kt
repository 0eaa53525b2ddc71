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
