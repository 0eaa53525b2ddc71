package com.valbenex.app.util

import android.content.Context
import android.content.Intent
import android.os.Process

/**
 * Перезапуск приложения: запускает стартовую активность заново и завершает процесс —
 * только так можно сменить загруженную нативную библиотеку.
 */
object AppRestarter {
    fun restart(context: Context) {
        val app = context.applicationContext
        app.packageManager.getLaunchIntentForPackage(app.packageName)?.let {
            // The task is cleared and the launch activity started before the process dies. With no
            // launch intent, the process is still killed.
            app.startActivity(Intent.makeRestartActivityTask(it.component))
        }
        Process.killProcess(Process.myPid())
    }
}
