/*
 * Works out which storage volumes can hold recordings and finds a writable base folder on each
 * one. targets() calls scan() to collect internal memory plus removable roots, and keeps the
 * result in cache and cacheMs for 3 seconds. dir() looks up each target's base in the bases map,
 * keyed by target id. When no valid base is stored, it tries candidates() in order, using a test
 * file written by writable(). existingDirs() and describe() build paths from the same candidates
 * and root.
 */
package com.valbenex.app.storage

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.util.Log
import com.valbenex.app.lorvivan.FileDvrLocator
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Где на самом деле лежат записи.
 */
object VideoStorage {

    /**
     * Folder name joined to the volume root and to the app folder to form the second and third
     * base candidates.
     */
    private const val APP_DIR = ""

    const val SAVED = "Saved"

    /** id встроенной памяти. */
    const val INTERNAL = "internal"

    private const val TAG = ""

    /** Ключ = target.id, значение = найденный базовый каталог. */
    private val bases = ConcurrentHashMap<String, File>()

    @Volatile
    private var cache: List<StorageTarget> = emptyList()
    @Volatile
    private var cacheMs = 0L

    /** Список носителей; результат кэшируется на 3 секунды. */
    fun targets(context: Context, fresh: Boolean = false): List<StorageTarget> {
        val now = System.currentTimeMillis()
        // Example: a list cached at 10000 ms is reused at 12500, but a call at 13000 or with fresh
        // set rescans.
        if (!fresh && cache.isNotEmpty() && now - cacheMs < 3_000) return cache

        // Any scan exception falls back to a list holding only internal memory, so callers never
        // get an empty list.
        val result = runCatching { scan(context) }
            .onFailure { Log.w(TAG, "Не удалось получить список накопителей", it) }
            .getOrElse { listOf(internal()) }

        cache = result
        cacheMs = now
        return result
    }

    private fun internal(): StorageTarget =
        StorageTarget(INTERNAL, "Память магнитолы", Environment.getExternalStorageDirectory(), false)

    private fun scan(context: Context): List<StorageTarget> {
        val list = ArrayList<StorageTarget>()
        val internal = internal()
        list += internal
        val seen = HashSet<String>()
        // Marking the internal root as seen stops any root with the same canonical path from being
        // added again.
        seen += canon(internal.root)

        // Keeps discovery order, which is app folders first, then /storage entries, then locator
        // roots.
        val roots = LinkedHashSet<File>()
        // Корни съёмных носителей из путей вида <корень>/Android/data/<пакет>/files
        for (file in context.getExternalFilesDirs(null).drop(1).filterNotNull()) {
            // drop(1) skips the primary shared storage entry, and filterNotNull drops unavailable
            // volumes.
            val path = file.absolutePath
            val i = path.indexOf("/Android/data/")
            // Example: /storage/ABCD-1234/Android/data/pkg/files yields /storage/ABCD-1234.
            if (i > 0) roots += File(path.substring(0, i))
        }
        File("/storage").listFiles()?.forEach { file ->
            if (file.isDirectory && file.name != "emulated" && file.name != "self" && file.canRead()) {
                roots += file
            }
        }
        for (file in FileDvrLocator.searchRoots().map(::File)) {
            // Locator roots under /storage are skipped because the listing above already covers
            // that tree.
            if (!file.path.startsWith("/storage") && file.path != "") roots += file
        }

        val storageManager = context.getSystemService(StorageManager::class.java)
        for (file in roots) {
            val path = canon(file)
            // seen.add returns false for a canonical path already taken. Duplicate, unmounted and
            // DVR-marked roots are all skipped here.
            if (!seen.add(path) || !isMounted(file) || isDvr(file)) continue
            // A failed or null volume lookup still keeps the root, but its title stays blank.
            val volume = runCatching { storageManager?.getStorageVolume(file) }.getOrNull()
            // Основной том уже представлен встроенной памятью
            if (volume != null && volume.isPrimary) continue
            val title = runCatching { volume?.getDescription(context) }.getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() } ?: ""
            // The canonical path becomes the target id, which appSpecific later matches against
            // app folders.
            list += StorageTarget(path, title, File(path), true)
        }

        // Одинаковые названия съёмных носителей различаем по имени корня
        val duplicated = list.groupBy { it.title }.filterValues { it.size > 1 }.keys
        return list.map {
            if (it.removable && it.title in duplicated) it.copy(title = "${it.title} (${it.root.name})") else it
        }
    }

    /** Каталог sub на носителе; создаётся при необходимости, null — если писать некуда. */
    fun dir(context: Context, target: StorageTarget, sub: String): File? {
        // A stored base is reused only while it is still a directory. Otherwise findBase probes
        // again and stores the first writable candidate; null means none accepted a write.
        val found = bases[target.id]?.takeIf { it.isDirectory } ?: findBase(context, target)?. also {
            bases[target.id] = it
        } ?: return null

        val dir = File(found, sub)
        // mkdirs failure is tolerated here because the final isDirectory check decides the result.
        if (!dir.isDirectory) dir.mkdirs()
        return dir.takeIf { it.isDirectory }
    }

    /** Существующие каталоги sub среди всех кандидатов носителя. */
    fun existingDirs(context: Context, target: StorageTarget, sub: String): List<File> =
        candidates(context, target).map { File(it, sub) }.filter { it.isDirectory }

    /** Подпись каталога для экрана. */
    fun describe(target: StorageTarget, dir: File): String {
        // Cuts off the volume root so the screen shows the path inside the volume.
        val rel = dir.absolutePath.removePrefix(target.root.absolutePath).trim(*charArrayOf())
        return target.title + "" + rel
    }

    /** Лежит ли каталог в Android/data. */
    fun isAppPrivate(dir: File): Boolean = "/Android/data/" in dir.absolutePath

    /** Кандидаты в базовый каталог, в порядке предпочтения. */
    private fun candidates(context: Context, t: StorageTarget): List<File> = listOfNotNull(
        File(t.root, ""),
        File(t.root, APP_DIR),
        appSpecific(context, t)?.let { File(it, APP_DIR) },
    )

    private fun findBase(context: Context, t: StorageTarget): File? {
        // Candidates are tried in order, so the app folder is used only when both root-based
        // candidates fail the probe.
        val base = candidates(context, t).firstOrNull(::writable)
        Log.i(TAG, "Место «${t.title}${base?.absolutePath ?: "записать некуда"}")
        return base
    }

    /** Папка приложения на носителе; для встроенной памяти — getExternalFilesDir. */
    private fun appSpecific(context: Context, t: StorageTarget): File? {
        // Other volumes take the app folder whose canonical path lies under the target's root.
        if (t.id == INTERNAL) return context.getExternalFilesDir(null)
        return context.getExternalFilesDirs(null)
            .filterNotNull()
            .firstOrNull { canon(it).startsWith(t.id + "/") }
    }

    /** Проверяет запись пробным файлом. */
    private fun writable(dir: File): Boolean = runCatching {
        // return false leaves writable directly from inside the inline runCatching block.
        if (!dir.isDirectory && !dir.mkdirs()) return false
        // Writing one byte and reading the length back as 1 confirms the write. The probe file is
        // then deleted, and any exception counts as not writable.
        val probe = File(dir, ".valbenex_test.mp4").also {
            it.outputStream().use { out -> out.write(0) }
        }
        (probe.length() == 1L).also { probe.delete() }
    }.getOrDefault(false)

    /** Смонтирован ли носитель: есть ли на нём блоки. */
    private fun isMounted(root: File): Boolean =
        runCatching { StatFs(root.path).blockCountLong > 0 }.getOrDefault(false)

    /** Носитель самого видеорегистратора, найденный по маркерам. */
    private fun isDvr(root: File): Boolean = FileDvrLocator.MARKERS.any { File(root, it.preview).isFile }

    /** Путь для сравнения дублей. */
    private fun canon(f: File): String =
        (runCatching { f.canonicalPath }.getOrElse { f.absolutePath }).trimEnd(*charArrayOf())
}
