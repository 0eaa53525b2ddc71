package com.valbenex.app.lorvivan

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.util.Log
import java.io.File
import java.util.Locale

/**
 * Ищет на USB-накопителях файл регистратора по именам файлов-маркеров.
 */
object FileDvrLocator {
    private const val TAG = "ValbeNex-FileDvr"

    data class Marker(val preview: String, val cmd: String, val packageName: String)

    /**
     * Имена файлов, по которым узнаём продукт: превью (по нему ищем регистратор)
     * и cmd (файл команд) + пакет Data-папки для пути к нему.
     */
    val MARKERS = listOf(
        Marker("fvg", "fvlog", "com.fvu.camera"),
        Marker("fv", "fvlog", "com.fvsm.camera"),
        Marker("df", "fvlog", "com.dofun.recorder"),
    )

    data class Found(val videoPath: String, val marker: Marker) {
        /** Файл команд: тот же корень, Data-папка пакета продукта и cmd. */
        val cmdPath: String
            get() = File(File(videoPath).parentFile, "Android/data/${marker.packageName}/${marker.cmd}").absolutePath
    }

    /** Похоже ли, что в устройство подключён USB-накопитель (флешка). */
    fun hasUsbStorage(context: Context): Boolean {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        return usb.deviceList.values.any { device ->
            (0 until device.interfaceCount).any { i ->
                device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
            }
        }
    }

    /** Текущие пути к файловой системе USB-накопителей — каждый опрос заново. */
    fun searchRoots(): List<String> {
        // A linked set keeps the first-found order and drops duplicates when /proc/mounts,
        // /storage and the fixed paths name the same directory.
        val roots = linkedSetOf<String>()

        // Точки монтирования из /proc/mounts, в пути которых есть udisk или usb.
        runCatching {
            File("/proc/mounts").forEachLine { line ->
                val mount = line.split(' ').getOrNull(1) ?: return@forEachLine
                val lower = mount.lowercase()
                if (("udisk" in lower || "usb" in lower)) {
                    File(mount).takeIf { it.isDirectory && it.canRead() }
                        ?.let { roots += mount }
                }
            }
        }

        // Все читаемые каталоги в /storage, кроме системных (emulated, self).
        File("/storage").listFiles()?.forEach { dir ->
            if (dir.isDirectory && dir.name != "emulated" && dir.name != "self" && dir.canRead()) {
                roots += dir.absolutePath
            }
        }

        // Типовые пути монтирования флешки.
        val common = listOf(
            "/mnt/usb_storage", "/mnt/udisk", "/mnt/usbotg", "/UsbStorage", "/mnt/media_rw",
        )
        for (path in common) {
            val f = File(path)
            if (f.isDirectory && f.canRead()) roots += f.absolutePath
        }
        return roots.toList()
    }

    /** Ищет файл-маркер на любом из корней (перечитываем каталоги каждый опрос). */
    fun find(): Found? {
        // Roots are tried in order and the first hit is returned, so an earlier root shadows
        // markers on later ones.
        for (root in searchRoots()) {
            val f = searchDir(File(root), 0)
            if (f != null) {
                Log.i(TAG, "Найден файл регистратора: ${f.videoPath}")
                return f
            }
        }
        return null
    }

    /** Ищет файл-маркер продукта в каталоге, спускаясь на ограниченную глубину. */
    private fun searchDir(dir: File, depth: Int): Found? {
        // Returns null when the directory is missing or unreadable, so a vanished mount is skipped
        // rather than failing the scan.
        val children = dir.listFiles() ?: return null
        for (child in children) {
            if (child.isFile) {
                // Matching is exact and case-sensitive on the whole file name; the first matching
                // entry in MARKERS wins.
                val marker = MARKERS.firstOrNull { it.preview == child.name }
                if (marker != null) return Found(child.absolutePath, marker)
            }
        }
        // Files are checked at every level, but descent stops at depth 3, so a marker can sit at
        // most three directories below a root.
        if (depth >= 3) return null
        for (child in children) {
            if (child.isDirectory) {
                val name = child.name
                val lower = name.lowercase()
                if (lower == "android" || lower == "dcim" || lower == "lost.dir") continue
                if (lower.startsWith(".")) continue
                val files = child.listFiles()
                // null: каталог недоступен приложению.
                if (files == null) continue
                // Каталоги больше чем из 20 записей обходим, только если в имени есть udisk или usb.
                if (files.size <= 20 || lower.contains("udisk") || lower.contains("usb")) {
                    searchDir(child, depth + 1)?.let { return it }
                }
            }
        }
        return null
    }

    /** Сводка для отладки на экране — что вообще видно и где лежит регистратор. */
    fun describe(): String {
        val sb = StringBuilder()
        val roots = searchRoots()
        sb.appendLine("Каталоги поиска: ${if (roots.isEmpty()) "нет" else roots.joinToString()}")
        for (root in roots) {
            val list = File(root).list()?.take(25)?.joinToString() ?: "(нет доступа)"
            sb.appendLine("  $root: $list")
        }
        // This runs the whole search again, so roots may differ from the list printed above.
        val found = find()
        sb.appendLine("Файл регистратора: ${found?.videoPath ?: "не найден"}")
        if (found != null) {
            sb.appendLine("Файл команд: ${found.cmdPath} (${if (File(found.cmdPath).exists()) "есть" else "НЕТ"})")
            val data = File(File(found.videoPath).parentFile, "Android/data")
            sb.appendLine("  ${data.absolutePath}: ${data.list()?.joinToString() ?: "(нет доступа)"}")
        }
        return sb.toString()
    }
}
