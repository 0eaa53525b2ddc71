/*
 * Turns GPS fixes into speed-camera warnings. onLocation hands each fix to a single background
 * thread. There, process reloads a cache of nearby cameras from SpeedCamDb, picks the closest
 * camera roughly ahead in the travel direction, publishes it through state, and raises voice or
 * sound alerts through AlertCenter. The cache fields, the announced set and the overspeed
 * timestamp are only touched inside scope, which runs on that one thread. stop cancels the scope
 * and closes the thread, so nothing can be launched after it.
 */
package com.valbenex.app.speedcam

import android.content.Context
import android.location.Location
import android.os.SystemClock
import com.valbenex.app.alerts.AlertCenter
import com.valbenex.app.alerts.AlertKind
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.location.GpsInfo
import com.valbenex.app.voice.VoicePrompt
import java.util.HashSet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SpeedCamWarner(context: Context, private val prefs: AppPrefs, private val alerts: AlertCenter) {

    private val db = SpeedCamDb(context)
    /**
     * A single thread keeps process and refreshDatabase from running at the same time, so the
     * plain vars below need no locking.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "speedcams") }.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + worker)
    /**
     * Set while a fix is being processed; onLocation drops new fixes instead of queueing them, so
     * a slow database lookup cannot build a backlog.
     */
    private val busy = AtomicBoolean(false)

    private val _state = MutableStateFlow(SpeedCamState())
    val state: StateFlow<SpeedCamState> = _state.asStateFlow()
    val dbState: StateFlow<CamDbState> = db.state

    /**
     * Cameras from the last db.camsNear call, with where and when it was made; nearbyAtMs of 0
     * forces a reload on the next fix.
     */
    private var nearby: List<SpeedCam> = emptyList()
    private var nearbyLat = 0.0
    private var nearbyLon = 0.0
    private var nearbyAtMs = 0L
    /**
     * IDs already voiced on the current approach; an ID is cleared once its camera is over 1900 m
     * away, or over 150 m away and off the heading, so it is announced again next time.
     */
    private val announced = HashSet<Long>()
    private var lastOverspeedVoiceMs = 0L

    fun onLocation(gps: GpsInfo) {
        val settings = prefs.adas.value
        if (!settings.speedCams) {
            // The state is reset only while something is still shown, so repeated fixes with the
            // setting off do not keep emitting.
            if (_state.value.enabled || _state.value.ahead != null) _state.value = SpeedCamState()
            return
        }
        if (!busy.compareAndSet(false, true)) return
        scope.launch {
            // finally clears busy even when process throws; otherwise every later fix would be
            // dropped.
            try { process(gps, settings.camTolerance) } finally { busy.set(false) }
        }
    }

    private fun process(gps: GpsInfo, tolerance: Int) {
        if (!gps.hasFix) {
            db.noGps()
            _state.value = SpeedCamState(enabled = true, status = "Нет GPS")
            return
        }

        val now = SystemClock.elapsedRealtime()
        val moved = distance(gps.latitude, gps.longitude, nearbyLat, nearbyLon)
        // The cache is reloaded when it is older than 5 s or the car has moved more than 500 m
        // from where it was loaded; the first fix always reloads because nearbyAtMs starts at 0.
        if (now - nearbyAtMs > 5_000 || moved > 500f) {
            nearby = db.camsNear(gps.latitude, gps.longitude)
            nearbyLat = gps.latitude
            nearbyLon = gps.longitude
            nearbyAtMs = now
        }

        val heading = gps.bearing
        var best: SpeedCam? = null
        var bestDist = Float.MAX_VALUE
        val result = FloatArray(2)
        for (cam in nearby) {
            Location.distanceBetween(gps.latitude, gps.longitude, cam.lat, cam.lon, result)
            val d = result[0]
            if (d > 1900f) {
                announced.remove(cam.id)
                continue
            }
            // Without a bearing no camera can be chosen, but the distance check above still clears
            // far cameras from announced.
            if (heading == null) continue
            // result[1] is the initial bearing in -180..180; this maps it to 0..360, so -90
            // becomes 270.
            val bearing = (result[1] + 360f) % 360f
            // The camera must lie within 30° of the travel direction; bearing 350 with heading 10
            // gives a difference of 20, so it passes.
            if (angularDiff(bearing, heading) > 30f) {
                if (d > 150f) announced.remove(cam.id)
                continue
            }
            val camDir = cam.direction
            if (camDir != null && angularDiff(camDir, heading) > 50f) continue
            if (d < bestDist) { bestDist = d; best = cam }
        }

        val kmh = gps.speedKmh
        val camLimit = best?.maxSpeed
        // The warning distance grows with speed: 800 m at 90 km/h or more, 550 m from 60 km/h,
        // otherwise 350 m.
        val soon = when {
            kmh >= 90f -> 800f
            kmh >= 60f -> 550f
            else -> 350f
        }
        // With a limit of 60 and a tolerance of 10, driving at 71 km/h within 400 m counts as
        // overspeed; with no camera, camLimit is null, so this is false.
        val overspeed = camLimit != null && kmh > camLimit + tolerance && bestDist < 400f

        _state.value = SpeedCamState(
            enabled = true,
            ahead = if (best != null && bestDist <= soon) CamAhead(bestDist.toInt(), camLimit, overspeed) else null,
            loaded = nearby.size,
            status = statusText()
        )

        val cam = best
        // Each camera is voiced once per approach, when it first comes within the warning
        // distance.
        if (cam != null && bestDist <= soon && cam.id !in announced) {
            announced.add(cam.id)
            alerts.raise(AlertKind.SPEED_CAMERA, VoicePrompt.camera(camLimit), camLimit, 3000)
        }
        if (overspeed) {
            // The full overspeed alert fires at most every 6 s; between those alerts only a short
            // sound plays.
            if (now - lastOverspeedVoiceMs > 6_000) {
                lastOverspeedVoiceMs = now
                alerts.raise(AlertKind.OVERSPEED, null, camLimit, 6_000)
            } else {
                alerts.soundOnly(AlertKind.OVERSPEED, 1500)
            }
        }
    }

    private fun statusText(): String = "Камер рядом: ${nearby.size}"

    /** Перезагрузить базу. */
    fun refreshDatabase(gps: GpsInfo) {
        scope.launch {
            // Clearing the cache makes the next processed fix reload cameras from the refreshed
            // database.
            nearby = emptyList()
            nearbyAtMs = 0L
            if (gps.hasFix) db.refresh(gps.latitude, gps.longitude) else db.refresh(null, null)
        }
    }

    fun stop() {
        scope.cancel()
        worker.close()
    }

    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        // Returns the distance in metres from result[0].
        val res = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, res)
        return res[0]
    }

    private fun angularDiff(a: Float, b: Float): Float {
        // Gives the smallest angle between two bearings, in 0..180; 350 and 10 give 20.
        var d = abs(a - b) % 360f
        if (d > 180f) d = 360f - d
        return d
    }
}
