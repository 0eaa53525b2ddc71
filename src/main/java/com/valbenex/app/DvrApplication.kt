/*
 * Sets up process-wide services when the application starts. It registers the background-recording
 * notification channel, installs a handler that saves the stack trace of any uncaught exception to
 * a file and then passes it on, and starts PersistentLog, in that order.
 */
package com.valbenex.app

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import com.valbenex.app.util.Constants
import com.valbenex.app.util.PersistentLog
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Создаёт канал уведомления фоновой записи.
 */
class DvrApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        installCrashRecorder()
        PersistentLog.start(this)
    }

    /**
     * Записывает необработанные исключения в файл last_crash.txt
     * и затем передаёт их прежнему обработчику.
     */
    private fun installCrashRecorder() {
        // Keep the earlier handler so a crash still reaches it after being recorded.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                // writeText replaces the file, so it holds only the latest crash, prefixed with a
                // timestamp and the thread name.
                File(filesDir, CRASH_FILE).writeText("$stamp, поток ${thread.name}\n$sw")
            }
            // runCatching swallows any failure to write the file, so the earlier handler is still
            // called.
            previous?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        /** Файл последнего необработанного исключения. */
        const val CRASH_FILE = "last_crash.txt"
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            Constants.NOTIFICATION_CHANNEL_ID,
            getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_LOW // без звука
        ).apply {
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val nm = getSystemService(NotificationManager::class.java)
        // If the service lookup returns null, no channel is created.
        nm?.createNotificationChannel(channel)
    }
}
