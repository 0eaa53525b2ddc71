/*
 * Copies the device log into a rotating set of text files for as long as the process lives. start
 * launches a low-priority daemon thread that runs logcat in threadtime format and writes every
 * line through a writer from openNew. openNew trims old files, records the new file in currentFile
 * and writes a header. When logcat ends or a write fails, the loop releases the file and process,
 * logs the error and restarts five seconds later.
 */
package com.valbenex.app.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Непрерывный постоянный журнал: читает `logcat` и пишет в кольцо
 * файлов в Download/ValbeNex/logs (или в каталог logs приложения).
 *
 * Output PID + время + уровень + тег + сообщение.
 */
object PersistentLog {
    private const val TAG = "ValbeNex-Log"
    private const val MAX_FILES = 8
    private const val MAX_FILE_BYTES = 4L * 1024 * 1024   // ротируем на ~4 МБ

    @Volatile
    private var thread: Thread? = null

    @Volatile
    var currentFile: File? = null
        private set

    /**
     * Запускает фоновый поток; повторные вызовы — no-op.
     */
    fun start(context: Context) {
        // Only the first call starts a thread; once thread is set, later calls return at once.
        if (thread != null) return
        val appContext = context.applicationContext
        val t = Thread({ run(appContext) }, "persistent-log").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
        t.start()
        thread = t
    }

    fun dir(context: Context): File {
        val pub = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "ValbeNex/logs"
        )
        // The public Downloads folder is used only up to API 29 with storage permission and a
        // writable directory. Otherwise files go to the app's external files directory, or to
        // filesDir when that is null.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
            PermissionUtils.hasStoragePermission(context) &&
            (pub.isDirectory || pub.mkdirs()) && pub.canWrite()
        ) {
            return pub
        }
        return File(context.getExternalFilesDir(null) ?: context.filesDir, "logs").apply { mkdirs() }
    }

    private fun run(context: Context) {
        while (true) {
            try {
                val proc = ProcessBuilder("logcat", "-v", "threadtime")
                    .redirectErrorStream(true)
                    .start()
                var writer = openNew(context)
                var written = 0L
                val read = runCatching { proc.inputStream.bufferedReader().use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        writer.write(line); writer.write("\n")
                        // Counts characters plus the newline, not encoded bytes, so the size limit
                        // is approximate.
                        written += line.length + 1
                        // Rotation happens after the line that crosses the limit is written. For
                        // example, a file at 4194305 counted characters is closed and a new one is
                        // opened.
                        if (written > MAX_FILE_BYTES) {
                            runCatching { writer.close() }
                            writer = openNew(context)
                            written = 0
                            continue
                        }
                        // сбрасываем на диск, когда новых строк пока нет
                        if (!reader.ready()) writer.flush()
                    }
                } }
                // The file and logcat are released even when a write failed; the failure is then
                // logged below.
                runCatching { writer.close() }
                proc.destroy()
                // Rethrows a read or write failure so the catch logs it; a normal end of logcat
                // output goes straight to the pause.
                read.getOrThrow()
            } catch (t: Throwable) {
                Log.e(TAG, "Долгий журнал остановлен", t)
            }
            // Пауза перед перезапуском logcat.
            Thread.sleep(5_000)
        }
    }

    private fun openNew(context: Context): FileWriter {
        val d = dir(context)
        // Names sort by timestamp, so this keeps the newest MAX_FILES - 1 files. With 10 old
        // files, the 3 oldest are deleted, leaving 8 once the new file is added.
        d.listFiles { f -> f.name.startsWith("log_") && f.name.endsWith(".txt") }
            ?.sortedBy { it.name }
            ?.dropLast(MAX_FILES - 1)
            ?.forEach { it.delete() }
        val name = "log_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.txt"
        val f = File(d, name)
        currentFile = f
        // Append mode means a file opened within the same second as the previous one continues
        // that file.
        val fw = FileWriter(f, true)
        // If the version lookup fails, the header shows "?" and the file is still opened.
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        fw.write("===== Регистратор ${version ?: "?"}, ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}, процесс ${android.os.Process.myPid()} =====\n")
        fw.flush()
        return fw
    }
}
