/*
 * Keeps an on-device list of speed cameras for a rectangle around the car and answers radius
 * queries against it. camsNear is the main entry: it loads the saved area once through
 * loadFromDisk, lets ensureFor decide whether to start a background download, then filters the
 * in-memory list. download tries each configured Overpass server through fetch, parses the reply
 * with parse, saves the raw JSON and the "lat;lon" center in two files, and swaps in the new list.
 * fetch, download, refresh and noGps all report progress, errors and counts through the one
 * StateFlow.
 */
package com.valbenex.app.speedcam

import android.content.Context
import android.location.Location
import android.util.Log
import com.valbenex.app.data.AppPrefs
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * База камер контроля скорости для района вокруг машины.
 *
 * Район (±0,45° по широте, ±0,75° по долготе) скачивается через Overpass
 * и хранится на устройстве. Он скачивается заново, если машина отъехала
 * от центра района дальше 40 км или файл старше 30 дней.
 *
 * Данные — OpenStreetMap.
 */
class SpeedCamDb(private val context: Context) {

    /**
     * The directory is created at construction, so the later writes in download need no check.
     */
    private val dir = File(context.filesDir, "speedcams").apply { mkdirs() }
    private val dataFile = File(dir, "area.json")
    private val metaFile = File(dir, "area.meta")

    private val _state = MutableStateFlow(CamDbState())
    val state: StateFlow<CamDbState> = _state.asStateFlow()

    /**
     * These fields are read on the caller's thread and written from the IO coroutine; cams is
     * always replaced by a new list and never mutated, so a loop over an earlier list is not
     * disturbed.
     */
    @Volatile private var cams: List<SpeedCam> = emptyList()
    @Volatile private var loaded = false
    @Volatile private var hasArea = false
    /**
     * Center of the loaded area; only meaningful while hasArea is true.
     */
    @Volatile private var centerLat = 0.0
    @Volatile private var centerLon = 0.0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lets ensureFor avoid starting a second download and lets refresh cancel the running one.
     */
    private var downloadJob: Job? = null

    /** Когда последнее скачивание не удалось (ошибка сети/сервера). */
    @Volatile private var failedAtMs: Long = 0

    init {
        // Удаляем из каталога базы всё, кроме файлов района.
        dir.listFiles()
            ?.filter { it.name != dataFile.name && it.name != metaFile.name }
            ?.forEach { it.delete() }
    }

    /** Один раз подгружает камеры и центр района из файлов на устройстве. */
    private fun loadFromDisk() {
        // loaded is set before reading, so a failed read is not retried; the instance then behaves
        // as if it has no area, and ensureFor downloads one.
        if (loaded) return
        loaded = true
        if (dataFile.exists() && metaFile.exists()) {
            try {
                // download writes the center as "lat;lon"; a missing part or a bad number throws
                // and is caught below.
                val parts = metaFile.readText().trim().split(';')
                centerLat = parts[0].toDouble()
                centerLon = parts[1].toDouble()
                cams = parse(dataFile.readText())
                // hasArea becomes true only when both the center and the camera list were read.
                hasArea = true
                _state.update {
                    it.copy(cams = cams.size, sizeBytes = dataFile.length(),
                        updatedAtMs = dataFile.lastModified(), error = "")
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Чтение базы камер", t)
            }
        }
    }

    /**
     * Камеры в радиусе radiusM от машины. При необходимости запускает
     * скачивание района вокруг этой точки.
     */
    fun camsNear(lat: Double, lon: Double, radiusM: Float = 2000f): List<SpeedCam> {
        loadFromDisk()
        ensureFor(lat, lon)
        // Holds the result of Location.distanceBetween, reused for every candidate.
        val result = FloatArray(1)
        // Предварительный отсев по прямоугольнику в градусах.
        val km = radiusM / 111_000.0
        // Longitude degrees shrink with cos(lat): at 60° the window doubles to about 0.036°. The
        // 0.2 floor limits the widening to 5 times near the poles.
        val dLon = km / Math.cos(Math.toRadians(lat)).coerceAtLeast(0.2)
        val out = ArrayList<SpeedCam>()
        for (c in cams) {
            if (abs(c.lat - lat) < km && abs(c.lon - lon) < dLon) {
                Location.distanceBetween(lat, lon, c.lat, c.lon, result)
                // The exact distance is computed only for cameras inside the box; the radius is
                // inclusive.
                if (result[0] <= radiusM) out.add(c)
            }
        }
        return out
    }

    /**
     * Скачивает район заново, если его нет, машина уехала далеко от центра,
     * база устарела или обновление было запрошено без координат.
     */
    private fun ensureFor(lat: Double, lon: Double) {
        // Any call with coordinates means a position has arrived, so the waiting flag is cleared.
        if (_state.value.waitingGps) {
            _state.update { it.copy(waitingGps = false) }
        }
        // While a download runs, nothing else is started; a pending refresh stays set for a later
        // call.
        if (downloadJob?.isActive == true) return
        val now = System.currentTimeMillis()
        // The area is kept if it exists, is within 40 km of its center and the file is at most 30
        // days old. If saving the file failed, lastModified returns 0, so the area counts as stale
        // and is downloaded again.
        if (!pendingRefresh && hasArea &&
            !(distance(lat, lon, centerLat, centerLon) > REDOWNLOAD_DISTANCE_M) &&
            now - dataFile.lastModified() <= MAX_AGE_MS
        ) return
        // After a failed download, the next try waits 5 minutes unless a refresh was requested;
        // failedAtMs starts at 0, so the first try is never held back.
        if (!pendingRefresh && now - failedAtMs < RETRY_MS) return
        // Cleared before download, so the next call does not force another download.
        pendingRefresh = false
        download(lat, lon)
    }

    /**
     * Нет GPS. Если района ещё нет или ждёт обновление, показываем
     * ожидание первой позиции.
     */
    fun noGps() {
        loadFromDisk()
        // With a saved area and no pending refresh, the old data stays usable and no waiting is
        // shown.
        if (!hasArea || pendingRefresh) {
            _state.update { it.copy(waitingGps = true) }
        }
    }

    /** Обновление запрошено без координат — скачаем при первой позиции. */
    @Volatile private var pendingRefresh = false

    /** Кнопка/настройка: удалить базу и скачать район заново по текущим координатам. */
    fun refresh(lat: Double?, lon: Double?) {
        // The running download is cancelled first so it cannot store its result over the cleared
        // database; download checks this with ensureActive.
        downloadJob?.cancel()
        dataFile.delete()
        metaFile.delete()
        cams = emptyList()
        hasArea = false
        // Marked as loaded so loadFromDisk does not try to read the deleted files.
        loaded = true
        failedAtMs = 0
        _state.value = CamDbState()
        // With coordinates, the download starts at once and bypasses ensureFor's retry delay.
        if (lat != null && lon != null) download(lat, lon) else {
            pendingRefresh = true
            _state.update { it.copy(waitingGps = true) }
        }
    }

    private fun download(lat: Double, lon: Double) {
        // The scope uses a SupervisorJob, so a failed or cancelled download does not cancel the
        // scope for later ones.
        downloadJob = scope.launch {
            _state.update {
                it.copy(
                    downloading = true, progressBytes = 0, error = "",
                    waitingGps = false,
                )
            }
            // Locale.US keeps a dot as the decimal separator. The order is south, west, north,
            // east: lat 55.75, lon 37.62 gives "55.3000,36.8700,56.2000,38.3700".
            val bbox = String.format(
                Locale.US, "%.4f,%.4f,%.4f,%.4f",
                lat - HALF_LAT, lon - HALF_LON, lat + HALF_LAT, lon + HALF_LON,
            )
            // Узлы-камеры и отношения enforcement (скорость и средняя скорость).
            val query = """
                [out:json][timeout:120];
                (
                  node["highway"="speed_camera"]($bbox);
                  relation["type"="enforcement"]["enforcement"~"maxspeed|average_speed"]($bbox);
                );
                out body;
                >;
                out skel qt;
            """.trimIndent()
            var body: String? = null
            // Servers are tried in order and the first non-null reply wins; an empty list leaves
            // body null.
            for (server in AppPrefs.get(context).overpassServers) {
                body = fetch(server, query)
                if (body != null) break
            }
            // A refresh may have cancelled this download while it blocked on the network.
            ensureActive()
            // fetch may already have set an error such as an HTTP code; the generic message is
            // used only if it did not.
            if (body == null) {
                failedAtMs = System.currentTimeMillis()
                _state.update {
                    it.copy(
                        downloading = false,
                        error = it.error.ifEmpty { "нет связи с сервером" }
                    )
                }
                return@launch
            }
            // A reply without "elements" parses to an empty list and counts as success.
            val parsed = try {
                parse(body)
            } catch (_: Throwable) {
                null
            }
            if (parsed == null) {
                failedAtMs = System.currentTimeMillis()
                _state.update { it.copy(downloading = false, error = "сервер прислал неверные данные") }
                return@launch
            }
            // Write failures are ignored; the cameras are still used from memory but are not kept
            // for the next start.
            runCatching {
                dataFile.writeText(body)
                metaFile.writeText("$lat;$lon")
            }
            cams = parsed
            // The center moves only after a successful parse, so distance checks always refer to
            // the area actually loaded.
            centerLat = lat
            centerLon = lon
            hasArea = true
            Log.i(TAG, "База камер скачана: ${parsed.size} камер, ${dataFile.length()} байт")
            // The state is replaced completely, which clears error, downloading and progressBytes
            // from previous attempts.
            _state.value = CamDbState(
                cams = parsed.size,
                sizeBytes = dataFile.length(),
                updatedAtMs = System.currentTimeMillis(),
            )
        }
    }

    private fun fetch(server: String, query: String): String? {
        return try {
            // The query is sent as the URL-encoded data parameter of a GET request.
            val con = URL(
                "$server?data=" + URLEncoder.encode(query, "UTF-8")
            ).openConnection() as HttpURLConnection
            con.connectTimeout = 15_000
            // The 120 s read timeout matches the [timeout:120] in the query.
            con.readTimeout = 120_000
            con.setRequestProperty(
                "User-Agent", "Registrator-ValbeNex/1.4 (personal car DVR app)"
            )
            // Reading responseCode sends the request and waits for the status.
            val code = con.responseCode
            if (code != 200) {
                con.disconnect()
                _state.update { it.copy(error = "сервер ответил $code") }
                null
            } else {
                val out = ByteArrayOutputStream()
                con.inputStream.use { inp ->
                    val buf = ByteArray(16 * 1024)
                    var total = 0L
                    var lastReport = 0L
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        total += n
                        // Progress is published only when more than 32 KiB has arrived since the
                        // last report; with full 16 KiB reads, that is every third read.
                        if (total - lastReport > 32 * 1024) {
                            lastReport = total
                            _state.update { it.copy(progressBytes = total) }
                        }
                    }
                }
                con.disconnect()
                out.toString("UTF-8")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Overpass $server: ${e.message}")
            // The message stays in the state; download keeps it if every server fails. The class
            // name is used when there is no message.
            _state.update { it.copy(error = e.message ?: e.javaClass.simpleName) }
            null
        }
    }

    /**
     * Собирает камеры из узлов speed_camera и отношений enforcement.
     *
     * @param json ответ Overpass `[out:json]`.
     * @return по одной записи на камеру.
     */
    private fun parse(json: String): List<SpeedCam> {
        // One enforcement relation: its device node id, its optional from node id and its speed
        // limit.
        data class Rel(
            val device: Long,
            val from: Long?,
            val max: Int?,
        )

        val elements = JSONObject(json).optJSONArray("elements") ?: return emptyList()
        // Holds coordinates of every node, including the untagged nodes from "out skel", which
        // relations refer to.
        val nodes = HashMap<Long, Pair<Double, Double>>()
        // Camera node id to speed limit, with null when there is none or it cannot be read.
        val cameraTags = HashMap<Long, Int?>()
        val relations = ArrayList<Rel>()

        for (i in 0 until elements.length()) {
            val e = elements.getJSONObject(i)
            when (e.optString("type")) {
                "node" -> {
                    val id = e.getLong("id")
                    nodes[id] = e.getDouble("lat") to e.getDouble("lon")
                    val tags = e.optJSONObject("tags")
                    if (tags?.optString("highway") == "speed_camera") {
                        cameraTags[id] = parseSpeed(tags.optString("maxspeed"))
                    }
                }
                "relation" -> {
                    val members = e.optJSONArray("members") ?: continue
                    var device: Long? = null
                    var from: Long? = null
                    for (m in 0 until members.length()) {
                        val mem = members.getJSONObject(m)
                        // Only node members count; if a role appears more than once, the last one
                        // wins.
                        if (mem.optString("type") != "node") continue
                        when (mem.optString("role")) {
                            "device" -> device = mem.getLong("ref")
                            "from" -> from = mem.getLong("ref")
                        }
                    }
                    val tags = e.optJSONObject("tags")
                    if (device == null) continue
                    relations += Rel(
                        device = device,
                        from = from,
                        max = parseSpeed(tags?.optString("maxspeed").orEmpty()),
                    )
                }
            }
        }

        val speedCams = HashMap<Long, SpeedCam>()
        // A camera whose node has no coordinates is skipped.
        cameraTags.forEach { (id, maxSpeed) ->
            val position = nodes[id] ?: return@forEach
            speedCams[id] = SpeedCam(id, position.first, position.second, maxSpeed, null)
        }

        val result = FloatArray(2)
        for (relation in relations) {
            val device = nodes[relation.device] ?: continue
            val start = relation.from?.let { nodes[it] }
            val direction = if (start == null) {
                null
            } else {
                Location.distanceBetween(
                    start.first, start.second, device.first, device.second, result,
                )
                // The bearing from the from node to the device is the direction of travel.
                // distanceBetween gives -180..180, so -90 becomes 270; points within 3 m give no
                // direction.
                if (result[0] > 3f) (result[1] + 360f) % 360f else null
            }
            // A relation overrides the node's own data, and the node's values only fill gaps. If
            // several relations share a device, the later one wins, with the earlier values as
            // fallback.
            val oldCamera = speedCams[relation.device]
            speedCams[relation.device] = SpeedCam(
                id = relation.device,
                lat = device.first,
                lon = device.second,
                maxSpeed = relation.max ?: oldCamera?.maxSpeed,
                direction = direction ?: oldCamera?.direction,
            )
        }
        // One entry per device or camera node id.
        return speedCams.values.toList()
    }

    /** "60", "60 mph", "none". */
    private fun parseSpeed(s: String): Int? {
        // Only the leading digits after trimming are used: "none" gives null, and "60 mph" gives
        // 60, which becomes 96 km/h (60 × 1.609 = 96.5, truncated).
        val token = s.trim().takeWhile { it.isDigit() }.toIntOrNull() ?: return null
        // mph в км/ч.
        return when {
            "mph" in s -> (token * 1.609).toInt()
            // Plain numbers are accepted as km/h only between 5 and 150.
            token in 5..150 -> token
            else -> null
        }
    }

    private fun distance(la1: Double, lo1: Double, la2: Double, lo2: Double): Float {
        val r = FloatArray(1)
        // Distance in meters, as computed by android.location.Location.
        Location.distanceBetween(la1, lo1, la2, lo2, r)
        return r[0]
    }

    companion object {
        private const val TAG = "ValbeNex-Cams"
        /**
         * Half-height 0.45° is about 50 km, so a move of more than 40 km triggers a new download
         * before the car reaches the northern or southern edge.
         */
        private const val HALF_LAT = 0.45
        private const val HALF_LON = 0.75
        /**
         * 30 days in milliseconds, compared against the data file's modification time.
         */
        private const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000
        private const val REDOWNLOAD_DISTANCE_M = 40_000f
        /**
         * Wait of 5 minutes after a failed download before ensureFor tries again.
         */
        private const val RETRY_MS = 5 * 60 * 1000L
    }
}
