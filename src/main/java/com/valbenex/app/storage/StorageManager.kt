/*
 * Chooses the recordings directory, preferring a mounted removable card over primary external
 * storage, and judges its free space. Each public method resolves the directory again through
 * getRecordingDir, so the results follow a card being inserted or removed. Free space comes from
 * StatFs, and a failed query counts as zero bytes.
 */
package com.valbenex.app.storage

import android.content.Context
import android.os.StatFs
import com.valbenex.app.util.Constants
import java.io.File

class StorageManager(private val context: Context) {

    fun getRecordingDir(): File? {
        val externalDirs = context.getExternalFilesDirs(null)
        // 1. Предпочитаем карту памяти
        val sdCard = externalDirs.drop(1).firstOrNull { dir ->
            dir != null && isMounted(dir)
        }
        // 2. Если SD нет, берём первую доступную (внутреннюю)
        val storageRoot = sdCard ?: externalDirs.firstNotNullOfOrNull { it } ?: return null
        val dvrDir = File(storageRoot, Constants.RECORDINGS_DIR_NAME)
        if (!dvrDir.exists()) dvrDir.mkdirs()
        return dvrDir
    }

    private fun isMounted(dir: File): Boolean {
        return try {
            val stat = StatFs(dir.path)
            // A volume that reports no blocks, or whose StatFs call throws, counts as not mounted.
            stat.blockCountLong > 0
        } catch (_: Throwable) {
            false
        }
    }

    fun getStorageState(minFreeBytes: Long): StorageState {
        val dir = getRecordingDir() ?: return StorageState.MISSING
        val free = getFreeBytes(dir)
        return when {
            // Zero free bytes also covers the case where StatFs failed.
            free <= 0L -> StorageState.MISSING
            free < minFreeBytes -> StorageState.FULL
            // With a minimum of 1 GB: under 1 GB is FULL, 1 to 3 GB is LOW, and 3 GB or more is
            // AVAILABLE.
            free < minFreeBytes * 3 -> StorageState.LOW
            else -> StorageState.AVAILABLE
        }
    }

    fun getFreeBytes(dir: File): Long {
        return try {
            val stat = StatFs(dir.path)
            @Suppress("DEPRECATION")
            stat.availableBlocksLong * stat.blockSizeLong
        } catch (_: Throwable) {
            0L
        }
    }

    /** Удаляет самые старые .mp4 в каталоге записи, пока свободно меньше minFree. */
    fun ensureFreeSpace(minFreeBytes: Long) {
        val dir = getRecordingDir() ?: return
        var free = getFreeBytes(dir)
        if (free >= minFreeBytes) return
        val files = dir.listFiles { f ->
            f.isFile && (f.extension.equals("mp4", ignoreCase = true))
        } ?: return
        // Deletes the oldest files by modification time first and returns from the method as soon
        // as enough space is free; space is only credited for files that were actually deleted.
        files.sortedBy { it.lastModified() }.forEach { file ->
            if (free >= minFreeBytes) return
            val size = file.length()
            if (file.delete()) free += size
        }
    }

    fun formatStorage(): Boolean {
        val dir = getRecordingDir() ?: return false
        var success = true
        // Only direct entries are deleted; a non-empty subdirectory fails to delete and makes the
        // result false.
        dir.listFiles()?.forEach { file ->
            if (!file.delete()) success = false
        }
        return success
    }
}
