package com.valbenex.app.util

import android.content.Context
import android.util.Log
import com.valbenex.app.DvrApplication
import com.valbenex.app.data.AppDatabase
import java.io.File

/**
 * Сброс приложения к заводскому состоянию: удаляет данные приложения на устройстве,
 * кроме записанных видео и медиахранилища (MediaStore/папка DVR не трогаются):
 *  – все SharedPreferences (app_prefs и прочие файлы в shared_prefs);
 *  – каталог DataStore (files/datastore);
 *  – Room-БД (registrator.db);
 *  – каталоги speedcams/ и tracks/ в files;
 *  – файл last_crash.txt, cache и external cache.
 * После очистки — перезапуск приложения.
 */
object FactoryReset {
    fun run(context: Context) {
        val app = context.applicationContext
        // The first exception skips every later deletion, but the restart below still runs.
        runCatching {
            // Синхронно (commit) до удаления файлов.
            app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().clear().commit()
            // Runs after the commit so the cleared app_prefs file is deleted too, not rewritten by
            // a pending write.
            File(app.applicationInfo.dataDir, "shared_prefs").listFiles()?.forEach { it.delete() }
            File(app.filesDir, "datastore").deleteRecursively()
            // Закрыть Room и удалить БД.
            AppDatabase.get(app).close()
            app.deleteDatabase("registrator.db")
            File(app.filesDir, "speedcams").deleteRecursively()
            File(app.filesDir, "tracks").deleteRecursively()
            File(app.filesDir, DvrApplication.CRASH_FILE).delete()
            app.cacheDir.deleteRecursively()
            // External cache can be null when the storage is unavailable; it is skipped in that
            // case.
            app.externalCacheDir?.deleteRecursively()
        }.onFailure { Log.e("ValbeNex-Reset", "Сброс настроек", it) }
        // Runs outside runCatching, so the app restarts even after a partial reset.
        AppRestarter.restart(app)
    }
}
