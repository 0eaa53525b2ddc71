/*
 * Checks a server for a newer APK, downloads it and hands it to the system installer. All progress
 * is published through one StateFlow of UpdateState, updated by copying. The checking and
 * downloading flags stop a second check or download from starting. check or checkNow calls remote,
 * and a newer version goes to offer, which raises the prompt. The UI then calls downloadAndInstall
 * or later. If sameSigner reports a different signer, signatureMismatch is set, and
 * uninstallForUpdate can remove the installed package. A version the user declined is stored in
 * shared preferences.
 */
package com.valbenex.app.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.valbenex.app.data.AppPrefs
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Обновление приложения по адресу [AppPrefs.updateUrl]: версия APK на сервере читается по частям
 * ([ApkVersionReader]) и сравнивается с установленной; APK скачивается с прогрессом и
 * устанавливается системным установщиком через FileProvider.
 */
class AppUpdater(private val context: Context) {
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    /**
     * With SupervisorJob, a failed download or check does not cancel the scope, so later launches
     * still run. The IO dispatcher carries the blocking network and file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Тихая проверка при возврате на передний план: предлагает версию новее установленной, если её не отложили. */
    suspend fun check() = withContext(Dispatchers.IO) {
        // The silent check does nothing while a manual check or a download is running.
        if (_state.value.checking || _state.value.downloading) return@withContext
        val v = remote() ?: return@withContext
        // A version is offered only if it is newer than the installed one and is not the declined
        // one. With 12 installed and 14 declined, a server at 14 is not offered, but a server at
        // 15 is.
        if (v.versionCode > installedCode() && v.versionCode != prefs.getLong(KEY_DECLINED, 0L)) offer(v)
    }

    /** Ручная проверка: итог — текст в checkResult; более новая версия предлагается, даже если её отложили. */
    fun checkNow() {
        if (_state.value.checking) return
        // Clearing checkResult hides the previous outcome while the new check runs.
        _state.update { it.copy(checking = true, checkResult = "") }
        scope.launch {
            val v = remote()
            // Unlike check, this ignores the declined version code.
            val newer = v != null && v.versionCode > installedCode()
            if (newer) offer(v!!)
            val text = when {
                v == null -> "Сервер обновлений недоступен"
                newer -> "Доступна версия ${v.versionName}"
                else -> "Установлена последняя версия"
            }
            _state.update { it.copy(checking = false, checkResult = text) }
        }
    }

    /** Скачивает APK (progress 0..100) и открывает установщик; при другой подписи — signatureMismatch. */
    fun downloadAndInstall() {
        if (_state.value.downloading) return
        // Progress and error are reset here, so a retry does not show the last attempt's values.
        _state.update { it.copy(downloading = true, progress = 0, error = "") }
        scope.launch {
            // The file name is fixed, so each download overwrites the previous APK in the cache.
            val file = File(context.cacheDir, "update.apk")
            try {
                download(file)
                // On a signer mismatch nothing is installed, but the code still goes on to set
                // progress to 100 below.
                if (sameSigner(file)) install(file) else _state.update { it.copy(signatureMismatch = true) }
                _state.update { it.copy(downloading = false, progress = 100) }
            } catch (e: Exception) {
                Log.w(TAG, "Обновление не скачано: ${e.message}")
                _state.update { it.copy(downloading = false, error = "Не удалось скачать обновление") }
            }
        }
    }

    /** «Позже»: эта версия больше не предлагается при тихой проверке. */
    fun later() {
        // This stores the version code currently offered, which check compares against.
        prefs.edit().putLong(KEY_DECLINED, _state.value.versionCode).apply()
        _state.update { it.copy(prompt = false) }
    }

    /** Подпись не совпала: просим систему удалить установленный пакет. */
    fun uninstallForUpdate() {
        // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an activity.
        context.startActivity(
            Intent(Intent.ACTION_DELETE, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * offer also clears any earlier download error.
     */
    private fun offer(v: ApkVersion) = _state.update {
        it.copy(available = true, versionName = v.versionName, versionCode = v.versionCode, prompt = true, error = "")
    }

    /** Версия APK на сервере (длина — из HEAD) или null. */
    private fun remote(): ApkVersion? = runCatching {
        val url = AppPrefs.get(context).updateUrl
        val c = URL(url).openConnection() as HttpURLConnection
        val length = try {
            // A HEAD request gets the APK size without downloading the body. ApkVersionReader
            // needs that size to read the APK in parts.
            c.requestMethod = "HEAD"
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            if (c.responseCode == 200) c.contentLengthLong else -1L
        } finally { c.disconnect() }
        // A missing size, or a non-200 response (which yields -1), means there is no remote
        // version.
        if (length > 0) ApkVersionReader.read(url, length) else null
    }.getOrNull()

    private fun download(file: File) {
        val c = URL(AppPrefs.get(context).updateUrl).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 30_000
            if (c.responseCode != 200) throw IOException("сервер ответил ${c.responseCode}")
            val length = c.contentLengthLong
            c.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(16 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        total += n
                        // For example, 10,000,000 bytes read of 40,000,000 gives a progress of 25.
                        // If the server sends no length, progress stays at 0 until it jumps to 100
                        // at the end.
                        if (length > 0) _state.update { it.copy(progress = (total * 100 / length).toInt()) }
                    }
                }
            }
        } finally { c.disconnect() }
    }

    private fun install(file: File) {
        // The authority is the FileProvider of the manifest (paths in R.xml.file_paths).
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // The read grant lets the installer open the content URI of the private cache file.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    /** Unknown signatures (e.g. an unsigned APK) count as the same signer; the installer decides. */
    @Suppress("DEPRECATION")
    private fun sameSigner(apk: File): Boolean = runCatching {
        val pm = context.packageManager
        // Sets are compared, so the order of the signatures does not matter. Any exception,
        // including a failure to parse the archive, counts as the same signer.
        val new = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)?.signatures
        val old = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        new.isNullOrEmpty() || old.isNullOrEmpty() || new.toSet() == old.toSet()
    }.getOrDefault(true)

    @Suppress("DEPRECATION")
    private fun installedCode(): Long = runCatching {
        val p = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28, and older releases use the int versionCode. Any
        // failure gives 0.
        if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else p.versionCode.toLong()
    }.getOrDefault(0L)

    companion object {
        private const val TAG = "ValbeNex-Update"
        private const val KEY_DECLINED = "update_declined_code"
    }
}
