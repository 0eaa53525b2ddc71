/*
 * Collects anonymous usage statistics and posts them as JSON to the update URL with stat=1. The
 * data covers launch counts per day (a JSON map kept in shared preferences), the latest
 * description of the connected DVR, and a flag for a new crash file. onLaunch, onDvr and
 * onForeground first update the preferences, then call send. send starts an IO coroutine and holds
 * a mutex while it posts. After a successful post it subtracts the counts it sent, marks the DVR
 * block as sent and records the crash timestamp. Sends that are not forced are limited to one
 * every ten minutes through lastTryMs.
 */
package com.valbenex.app.update

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.valbenex.app.DvrApplication
import com.valbenex.app.data.AdasSettings
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.lorvivan.LorvivanState
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Анонимная статистика (opt-out): id установки, модель, разрешение, включённые функции,
 * DVR и счётчики запусков по дням. Шлётся на адрес обновления с stat=1 при запуске
 * и при изменении описания подключённого видеорегистратора.
 */
class StatsReporter(private val context: Context) {
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps the scope usable, so one failed send does not cancel later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes read, post and subtract, so a queued send reads only the counts that the previous
     * send left.
     */
    private val mutex = Mutex()
    /**
     * Volatile because send can be called from different threads and each call must see the latest
     * attempt time.
     */
    @Volatile private var lastTryMs = 0L
    /**
     * A getter, so a changed update URL applies on the next send.
     */
    private val statsUrl: String get() = AppPrefs.get(context).updateUrl

    private fun enabled(): Boolean = AppPrefs.get(context).adas.value.anonStats

    /** Вызывать на каждом запуске — считает день и шлёт статистику. */
    fun onLaunch() {
        if (!enabled()) return
        val day = today()
        val days = pendingDays()
        // Increments today's count, so a day already at 2 becomes 3.
        days.put(day, days.optInt(day, 0) + 1)
        // хранить не более 60 последних дней
        val keys = days.keys().asSequence().sorted().toList()
        if (keys.size > 60) for (k in keys.take(keys.size - 60)) days.remove(k)
        prefs.edit().putString(KEY_DAYS, days.toString()).apply()
        // force skips the ten-minute limit, so every launch tries to deliver at once.
        send(force = true)
    }

    /** Запоминает описание подключённого DVR и шлёт его, если оно изменилось. */
    fun onDvr(st: LorvivanState) {
        // Nothing is stored until both the device key and the family are known.
        if (st.deviceKey.isEmpty() || st.family == null) return
        // Keeps the first two colon-separated fields of the device key; a key with fewer than two
        // fields gives an empty vidpid.
        val vidpid = st.deviceKey.split(':').let { if (it.size >= 2) "${it[0]}:${it[1]}" else "" }
        val dvr = JSONObject()
            .put("family", st.family.name)
            .put("vidpid", vidpid)
            .put("firmware", st.firmware)
            .put("cams", if (st.dualCamera) 2 else 1)
            .toString()
        // Тот же блок повторно не шлём; при смене модели/прошивки отправится актуальный.
        if (dvr == prefs.getString(KEY_DVR, "")) return
        // Clearing the sent flag makes onForeground retry until a post succeeds.
        prefs.edit().putString(KEY_DVR, dvr).putBoolean(KEY_DVR_SENT, false).apply()
        if (enabled()) send(force = true)
    }

    /** Вызывать при возврате приложения на передний план — добивает недоставленное. */
    fun onForeground() {
        if (!enabled()) return
        // The default of true treats a missing flag as already sent.
        val hasPending = pendingDays().length() > 0 || !prefs.getBoolean(KEY_DVR_SENT, true)
        if (hasPending) send(force = false)
    }

    /** Opt-out: очистить накопленные счётчики. */
    fun onDisabled() { prefs.edit().remove(KEY_DAYS).apply() }

    private fun send(force: Boolean) {
        val now = System.currentTimeMillis()
        // Forced sends also set lastTryMs, so a foreground retry waits ten minutes after any
        // attempt.
        if (!force && now - lastTryMs < 10 * 60_000L) return
        lastTryMs = now
        scope.launch {
            mutex.withLock {
                // Checked again inside the lock, because the setting, the URL or the network may
                // change while the send waits.
                if (!enabled() || statsUrl.isBlank() || !online()) return@withLock
                try {
                    val days = pendingDays()
                    val crashFile = crashFile()
                    // A crash is reported only if the file is newer than the last reported
                    // timestamp. That timestamp advances only after a successful post, so
                    // a failed send reports it again.
                    val crash = crashFile.exists() &&
                        crashFile.lastModified() > prefs.getLong(KEY_CRASH_TS, 0L)
                    // On a non-2xx status or a reply without "ok":true nothing is written, so the
                    // counts stay for the next try; exceptions are logged below.
                    if (post(payload(days, crash))) {
                        // вычесть отправленное, чтобы счётчики не пропали при гонке
                        val left = pendingDays()
                        val it = days.keys()
                        while (it.hasNext()) {
                            val d = it.next()
                            // If 3 launches were sent for a day and onLaunch raised it to 4
                            // meanwhile, 1 is kept.
                            val v = left.optInt(d, 0) - days.optInt(d, 0)
                            if (v > 0) left.put(d, v) else left.remove(d)
                        }
                        val ed = prefs.edit().putString(KEY_DAYS, left.toString())
                            .putBoolean(KEY_DVR_SENT, true)
                        // Stores the file's time as read now, so the same file is not reported
                        // again.
                        if (crash) ed.putLong(KEY_CRASH_TS, crashFile.lastModified())
                        ed.apply()
                        Log.i(TAG, "Статистика отправлена")
                    }
                } catch (e: Exception) { Log.w(TAG, "Статистика не отправлена: ${e.message}") }
            }
        }
    }

    private fun payload(days: JSONObject, crash: Boolean): String {
        val cfg = AppPrefs.get(context).adas.value
        val o = JSONObject()
            .put("id", installId())
            .put("app", JSONObject().put("name", versionName()).put("code", versionCode()))
            .put("android", Build.VERSION.RELEASE)
            .put("api", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("device", Build.DEVICE)
            .put("screen", screen())
            .put("ram", ramMb())
            .put("abi", Build.SUPPORTED_ABIS.firstOrNull() ?: "")
            .put("locale", java.util.Locale.getDefault().toString())
            .put("tz", java.util.TimeZone.getDefault().id)
            .put("features", JSONArray(features(cfg)))
            .put("crashes", if (crash) 1 else 0)
            .put("days", days)
        // The DVR block is added as a nested object only if one has been stored.
        prefs.getString(KEY_DVR, null)?.takeIf { it.isNotEmpty() }?.let { o.put("dvr", JSONObject(it)) }
        if (crash) o.put("crashVersion", versionName())
        return o.toString()
    }

    /** Какие компоненты приложения включены. */
    private fun features(a: AdasSettings): List<String> = buildList {
        // The ADAS sub-features are reported only while the master switch is on.
        if (a.master) {
            add("adas")
            if (a.enabled) add("lanes")
            if (a.objects) add("objects")
            if (a.fcw) add("fcw")
            if (a.goAlert) add("go")
            if (a.trafficLight) add("light")
            if (a.speedSigns) add("speed_signs")
            if (a.overtakeSigns) add("overtake_signs")
        }
        if (a.speedCams) add("speedcams")
        if (a.autoLock) add("autolock")
        if (a.track) add("track")
        if (a.voice) add("voice")
        if (a.beep) add("beep")
        if (a.visual) add("visual")
        if (a.miniWindow) add("mini_window")
        // Любое отражение или переворот на передней или задней камере — один бит.
        val prof = com.valbenex.app.data.AppDatabase.get(context).current.value
        // Reads the current profile from the database on each payload build.
        if (prof.front.mirror || prof.front.flip || prof.rear.mirror || prof.rear.flip) add("mirror")
    }

    private fun post(body: String): Boolean {
        // A URL that already has a query gets &stat=1, otherwise ?stat=1.
        val sep = if (statsUrl.contains('?')) "&" else "?"
        val c = URL(statsUrl + sep + "stat=1").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Writing the body sends the request; responseCode then waits for the reply.
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (c.responseCode !in 200..299) return false
            return c.inputStream.bufferedReader().use { it.readText() }.contains("\"ok\":true")
        } finally { c.disconnect() }
    }

    /** Стабильный анонимный id: sha256("registrator:"+android_id)[:32]. */
    private fun installId(): String {
        // The cached id is returned first, so the random fallback is created only once.
        prefs.getString(KEY_ID, null)?.let { return it }
        @SuppressLint("HardwareIds")
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // Пустой или известный повторяющийся android_id (9774d56d682e549c) заменяем
        // случайным UUID (стабильным локально за счёт prefs ниже).
        val src = androidId
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
            ?: UUID.randomUUID().toString()
        // The hex form of a SHA-256 digest has 64 characters; only the first 32 are kept.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("registrator:$src".toByteArray())
            .joinToString("") { "%02x".format(it) }.substring(0, 32)
        prefs.edit().putString(KEY_ID, hash).apply()
        return hash
    }

    private fun screen(): String = runCatching {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Puts the longer side first, so both orientations give the same string; 1080 by 2400 is
        // reported as 2400x1080.
        val dm = DisplayMetrics().also { wm.defaultDisplay.getRealMetrics(it) }
        "${maxOf(dm.widthPixels, dm.heightPixels)}x${minOf(dm.widthPixels, dm.heightPixels)}"
    }.getOrDefault("")

    private fun ramMb(): Long = runCatching {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Converts bytes to whole MiB.
        mi.totalMem / (1024 * 1024)
    }.getOrDefault(0L)

    @Suppress("DEPRECATION")
    private fun versionName(): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull().orEmpty()

    @Suppress("DEPRECATION")
    private fun versionCode(): Long = runCatching {
        val p = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28; older devices use the int versionCode.
        if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else p.versionCode.toLong()
    }.getOrDefault(0L)

    private fun crashFile(): File = File(context.filesDir, DvrApplication.CRASH_FILE)

    private fun pendingDays(): JSONObject = runCatching {
        // A missing or corrupt stored value gives an empty map.
        JSONObject(prefs.getString(KEY_DAYS, "{}").orEmpty())
    }.getOrDefault(JSONObject())

    /**
     * Locale.US keeps the digits ASCII, so the day keys sort and compare the same on every device.
     */
    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())

    @Suppress("DEPRECATION")
    private fun online(): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any failure counts as offline, so the send is skipped.
        cm.activeNetworkInfo?.isConnected == true
    }.getOrDefault(false)

    /**
     * Preference keys in the shared app_prefs file that hold the reporter's state between
     * launches.
     */
    companion object {
        private const val TAG = "ValbeNex-Stats"
        private const val KEY_ID = "stats_install_id"
        private const val KEY_DAYS = "stats_pending_days"
        private const val KEY_CRASH_TS = "stats_crash_ts"
        private const val KEY_DVR = "stats_dvr"
        private const val KEY_DVR_SENT = "stats_dvr_sent"
    }
}
