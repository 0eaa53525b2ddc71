/*
 * Runs driver-assist analysis on camera frames. onFrame filters each YUV frame by settings, camera
 * channel and a settle delay, then passes the same byte array to three single-thread workers: lane
 * marking, objects with collision and go alerts, and road signs. Each worker is throttled by its
 * own interval and busy flag. Each worker lazily builds its own models and converter on its own
 * thread, publishes results into the shared state and signs flows, and raises alerts through
 * AlertCenter. A generation counter, bumped when the camera changes, tells the lane and object
 * workers to reset their history on their next frame. start is needed once so settings changes
 * take effect, and stop closes models on their own threads before shutting the dispatchers.
 */
package com.valbenex.app.adas

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.valbenex.app.alerts.AlertCenter
import com.valbenex.app.alerts.AlertKind
import com.valbenex.app.data.AdasSettings
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.location.GpsInfo
import com.valbenex.app.voice.VoicePlayer
import com.valbenex.app.voice.VoicePrompt
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.opencv.android.OpenCVLoader

/**
 * The gps, yuvIsYv12, channel and framesMirrored lambdas are called anew on every frame, so the
 * caller can switch camera, format or mirroring while the engine runs.
 */
class AdasEngine(
    private val context: Context,
    private val voice: VoicePlayer,
    private val alerts: AlertCenter,
    /** Текущий GPS-фикс (скорость). */
    private val gps: () -> GpsInfo,
    private val yuvIsYv12: () -> Boolean,
    /** Мультикамера: с какой только что пришёл кадр (1 — передняя). */
    private val channel: () -> Int = { 1 },
    /** Кадры приходят зеркальными (лево и право поменяны местами). */
    private val framesMirrored: () -> Boolean = { false },
) {
    companion object {
        private const val TAG = "ValbeNex-Adas"
        /**
         * A frame arriving sooner than its pipeline's interval, or while that pipeline is busy, is
         * skipped for that pipeline, not queued. For example, at 30 fps a 120 ms gap lets roughly
         * every fourth frame into lane detection.
         */
        private const val LANE_INTERVAL_MS = 120L // ~8 fps разметка
        private const val OBJ_INTERVAL_MS = 150L  // ~6.5 fps нейросеть (объекты/FCW)
        private const val SIGN_INTERVAL_MS = 250L // ~4 fps нейросеть (знаки)
        /**
         * Used both as the minimum gap between two lane alerts and as the display duration of each
         * lane alert.
         */
        private const val LANE_ALERT_COOLDOWN_MS = 5_000L
        /** После смены камеры игнорируем кадры, пока новый поток не устаканится. */
        private const val CHANNEL_SETTLE_MS = 3_000L
    }

    private val prefs = AppPrefs.get(context)

    // Разметка, объекты и знаки — каждый на своём потоке: работают параллельно,
    // внутри каждого — один кадр за раз.
    private val laneWorker = Executors.newSingleThreadExecutor { r -> Thread(r, "adas-lane") }
        .asCoroutineDispatcher()
    private val objWorker = Executors.newSingleThreadExecutor { r -> Thread(r, "adas-objects") }
        .asCoroutineDispatcher()
    private val signWorker = Executors.newSingleThreadExecutor { r -> Thread(r, "adas-signs") }
        .asCoroutineDispatcher()
    // SupervisorJob keeps one failed coroutine from cancelling its scope; each launch in onFrame
    // also catches and logs its own exceptions.
    private val laneScope = CoroutineScope(SupervisorJob() + laneWorker)
    private val objScope = CoroutineScope(SupervisorJob() + objWorker)
    private val signScope = CoroutineScope(SupervisorJob() + signWorker)
    // These models and converters are created and used only on their pipeline's worker thread, so
    // they are plain vars. classic, laneConverter and neural belong to the lane thread, which also
    // runs the settings collector from start.
    private var classic: LaneDetector? = null
    private var laneConverter: FrameConverter? = null
    private var neural: NeuralLaneDetector? = null
    // Once true, the neural lane model is never reloaded for this instance, and lanes stay on the
    // classic detector.
    private var neuralFailed = false
    private var objects: ObjectDetector? = null
    private var objConverter: FrameConverter? = null
    private var lightClassifier: LightColorClassifier? = null
    private var objectsFailed = false

    // Written from all three workers and the settings collector through update, which makes each
    // field change atomic against the others.
    private val _state = MutableStateFlow(AdasState())
    val state: StateFlow<AdasState> = _state.asStateFlow()

    // Знаки отдельным потоком расчётов: детектор + отслеживатель на фоновом диспатчере.
    private var signRecognizer: SignRecognizer? = null
    private var signConverter: FrameConverter? = null
    private var signsFailed = false
    private val signTracker = SignTracker()
    private val signFps = FpsMeter()
    private val _signs = MutableStateFlow(SignState())
    val signs: StateFlow<SignState> = _signs.asStateFlow()

    // Claimed by compareAndSet in onFrame and released in each launch's finally block. At most one
    // frame per pipeline is in flight, and a frame that throws still frees its pipeline.
    private val laneBusy = AtomicBoolean(false)
    private val objBusy = AtomicBoolean(false)
    private val signBusy = AtomicBoolean(false)
    private val laneFps = FpsMeter()
    private var lastLaneAlertMs = 0L

    /** Поколение помощника: сменилось → состояние устарело, сброс сглаживания/истории. */
    @Volatile private var generation = 0
    // Last generation each worker acted on. Comparing it with generation at the start of a frame
    // lets only the owning thread reset its own detectors.
    private var laneGen = 0
    private var objGen = 0
    @Volatile private var lastChannel = 1
    /** Момент последней смены камеры — кадры ещё грязные, их пропускаем. */
    @Volatile private var channelChangedMs = 0L
    /** Камера назад включена — помощник на паузе. */
    @Volatile private var pausedForRear = false
    // Plain flag: a second start call is ignored, and after stop the engine does not restart.
    private var started = false

    // Starts one collector on the lane thread that reacts to every settings emission. It announces
    // master on and off by voice, clears the results of any disabled pipeline, and mirrors whether
    // frames are needed into enabled.
    fun start() {
        if (started) return
        started = true
        // При смене настроек — остановить ненужное и сбросить сглаживание.
        laneScope.launch {
            // Seeded with the current value, so only a real change of master triggers the on or
            // off prompt.
            var wasMaster = prefs.adas.value.master
            prefs.adas.collect { s ->
                if (s.master != wasMaster && s.voiceConfirm) {
                    voice.play(if (s.master) VoicePrompt.ADAS_ON else VoicePrompt.ADAS_OFF)
                }
                wasMaster = s.master
                // Resetting both lane detectors here is safe without locks because this collector
                // runs on the same lane thread as processLanes.
                if (!s.needsLanes) {
                    classic?.reset(); neural?.reset()
                    _state.update { it.copy(laneRunning = false, lane = LaneResult(),
                        drivable = null, laneFps = 0f) }
                }
                if (!s.needsObjects) {
                    _state.update { it.copy(detections = emptyList(), objectFps = 0f, ttcSec = null,
                        light = LightColor.NONE) }
                }
                if (!s.needsSigns) {
                    _signs.value = SignState()
                    _state.update { it.copy(signFps = 0f) }
                }
                // running is only cleared here, never set; the workers set it back to true when
                // they next publish a result.
                _state.update { it.copy(enabled = s.needsFrames,
                    running = if (s.needsFrames) it.running else false) }
            }
        }
    }

    // Each cleanup is queued behind any frame already running on that worker, so a model is not
    // closed in the middle of inference. Once the scope is cancelled and its executor closed,
    // later launches from onFrame no longer run.
    fun stop() {
        // Модели закрываем на их же рабочих потоках, затем гасим scope и закрываем диспатчер.
        laneScope.launch {
            neural?.close(); neural = null
            laneScope.cancel()
            laneWorker.close()
        }
        objScope.launch {
            objects?.close(); objects = null
            lightClassifier?.release(); lightClassifier = null
            objScope.cancel()
            objWorker.close()
        }
        signScope.launch {
            signRecognizer?.close(); signRecognizer = null
            signScope.cancel()
            signWorker.close()
        }
    }

    /** Кадр с камеры (YUV). Разметка, объекты и знаки считаются каждый со своим интервалом. */
    fun onFrame(yuv: ByteArray) {
        // One settings snapshot is read per frame and handed to the workers. processObjects and
        // processSigns re-read prefs after their work to catch changes made meanwhile.
        val settings = prefs.adas.value
        if (!settings.needsFrames) return
        val now = SystemClock.elapsedRealtime()
        // Смена камеры увеличивает поколение: рабочие потоки сами сбросят сглаживание.
        val ch = channel()
        // A change is noticed only when a frame arrives. The new generation is picked up lazily by
        // each worker on its next frame.
        if (ch != lastChannel) {
            lastChannel = ch
            channelChangedMs = now
            generation++
            Log.i(TAG, "Камера сменилась на $ch — помощник сброшен")
        }
        // На задней камере распознавание не запускаем.
        if (ch != 1) {
            // Results are cleared and the notice is set only on the first rear frame, not on every
            // rear frame.
            if (!pausedForRear) {
                pausedForRear = true
                _state.update { it.copy(lane = LaneResult(), drivable = null,
                    detections = emptyList(), ttcSec = null,
                    light = LightColor.NONE,
                    message = "Помощник работает только по передней камере") }
            }
            return
        }
        // Returning to the front camera clears the rear notice. The settle delay below then still
        // skips frames for three seconds.
        if (pausedForRear) {
            pausedForRear = false
            _state.update { it.copy(message = "") }
        }
        // После смены камеры ждём, пока новый поток устоится.
        if (now - channelChangedMs < CHANNEL_SETTLE_MS) return

        // The interval is checked before claiming the busy flag, and lastLaneMs is stamped at
        // dispatch. Example: a frame dispatched at 1000 ms blocks the next one until 1120 ms; if
        // processing is still running then, frames keep being skipped until it finishes.
        if (settings.needsLanes && now - lastLaneMs >= LANE_INTERVAL_MS &&
            laneBusy.compareAndSet(false, true)
        ) {
            lastLaneMs = now
            // All three workers read this same yuv array; nothing here copies it.
            laneScope.launch {
                try { processLanes(yuv, settings) }
                catch (t: Throwable) { Log.e(TAG, "Разметка", t) }
                finally { laneBusy.set(false) }
            }
        }
        if (settings.needsObjects && now - lastObjMs >= OBJ_INTERVAL_MS &&
            objBusy.compareAndSet(false, true)
        ) {
            lastObjMs = now
            objScope.launch {
                try { processObjects(yuv, settings) }
                catch (t: Throwable) { Log.e(TAG, "Объекты", t) }
                finally { objBusy.set(false) }
            }
        }
        // Дорожные знаки — на третьем потоке расчётов, со своим интервалом.
        if (settings.needsSigns && now - lastSignMs >= SIGN_INTERVAL_MS &&
            signBusy.compareAndSet(false, true)
        ) {
            lastSignMs = now
            signScope.launch {
                try { processSigns(yuv, settings) }
                catch (t: Throwable) { Log.e(TAG, "Знаки", t) }
                finally { signBusy.set(false) }
            }
        }
    }

    @Volatile private var lastLaneMs = 0L
    @Volatile private var lastObjMs = 0L
    @Volatile private var lastSignMs = 0L
    // null means no attempt yet. After the first attempt the result, success or failure, is cached
    // and never retried.
    @Volatile private var openCvReady: Boolean? = null

    // Synchronized because up to three worker threads may call this on their first frames at the
    // same time.
    @Synchronized
    private fun ensureOpenCv(): Boolean {
        openCvReady?.let { return it }
        val ok = runCatching { OpenCVLoader.initLocal() }.getOrElse { false }
        Log.i(TAG, "OpenCV загружен: $ok")
        openCvReady = ok
        return ok
    }

    // Odometer state is touched only by processSigns on the sign thread.
    private var lastOdoMs = 0L
    private var odometerM = 0.0

    // A stale fix yields null rather than its last speed.
    private fun speedKmh(): Float? {
        val g = gps()
        return if (g.isFresh()) g.speedKmh else null
    }

    // Moment GPS first reported near-zero speed, or 0 when not currently still; used only on the
    // object thread.
    private var gpsStillSinceMs = 0L

    /** Помощник armed? Скорость должна быть ИЗВЕСТНА и не ниже порога. 0 = всегда. */
    private fun armed(s: AdasSettings): Boolean {
        val v = speedKmh()
        // Example: with minSpeedKmh 30 and GPS at 45 the helper is armed. With a stale fix the
        // speed is null, so it stays disarmed unless the threshold is 0 or below.
        return s.minSpeedKmh <= 0 || (v != null && v >= s.minSpeedKmh)
    }

    /** Зеркальный кадр меняет лево и право местами. */
    private fun unmirror(d: Departure): Departure =
        if (framesMirrored()) when (d) {
            // Swapping here keeps the alert side matched to the road rather than to the image.
            Departure.LEFT -> Departure.RIGHT
            Departure.RIGHT -> Departure.LEFT
            Departure.NONE -> Departure.NONE
        } else d

    // Converts the frame to lane results with either the neural model on BGR input or the classic
    // detector on raw YUV. It publishes the result and fps, then raises a side-specific lane alert
    // with a cooldown.
    private fun processLanes(yuv: ByteArray, settings: AdasSettings) {
        if (!ensureOpenCv()) {
            _state.update { it.copy(running = false, message = "OpenCV не загрузился") }
            return
        }
        // frameSize derives width and height from the buffer length and returns null for lengths
        // it does not know.
        val (w, h) = FrameConverter.frameSize(yuv.size) ?: run {
            _state.update { it.copy(message = "Неизвестный размер кадра: ${yuv.size}") }
            return
        }
        // Камера сменилась — сглаживание прошлой камеры не переносим в новую.
        if (laneGen != generation) { laneGen = generation; classic?.reset(); neural?.reset() }
        // Calibration and the neural setting are read per frame, so switching engines takes effect
        // on the next lane frame.
        val cal = LaneCalibration.from(settings)
        val neural = if (settings.neuralLanes) neuralDetector() else null
        val result: LaneResult
        val mask: ByteArray?
        val engine: String
        // Only the neural path yields a drivable-area mask; the classic path leaves it null.
        if (neural != null) {
            val conv = laneConverter ?: FrameConverter().also { laneConverter = it }
            val bgr = conv.toBgr(yuv, w, h, yuvIsYv12())
            val nr = neural.process(bgr, cal, settings.sensitivity)
            result = nr.lane; mask = nr.drivable; engine = "нейросеть"
        } else {
            val det = classic ?: LaneDetector().also { classic = it }
            result = det.process(yuv, w, h, cal, settings.sensitivity)
            mask = null; engine = "простой алгоритм"
        }
        val armed = armed(settings)
        // Clearing message here also replaces an earlier message, such as a model load failure,
        // once a lane frame succeeds.
        _state.update { it.copy(enabled = true, running = true, laneRunning = true, lane = result,
            drivable = mask, armed = armed, laneFps = laneFps.tick(), laneEngine = engine, message = "") }

        val now = SystemClock.elapsedRealtime()
        val dep = unmirror(result.departure)
        // Example: a departure at 12000 ms after an alert at 8000 ms is dropped, while one at
        // 13100 ms fires.
        if (armed && dep != Departure.NONE && (now - lastLaneAlertMs) > LANE_ALERT_COOLDOWN_MS) {
            lastLaneAlertMs = now
            alerts.raise(
                if (dep == Departure.LEFT) AlertKind.LANE_LEFT else AlertKind.LANE_RIGHT,
                durationMs = LANE_ALERT_COOLDOWN_MS,
            )
        }
    }

    /** Нейросеть разметки — грузится лениво, один раз. null = загрузка не удалась:
     *  тогда считаем простым алгоритмом. */
    private fun neuralDetector(): NeuralLaneDetector? {
        // A failed load is remembered, so later frames return null at once instead of retrying.
        if (neuralFailed) return null
        neural?.let { return it }
        return runCatching { NeuralLaneDetector(context) }
            .onSuccess { neural = it; Log.i(TAG, "Нейросеть разметки загружена") }
            .onFailure {
                neuralFailed = true
                Log.e(TAG, "Нейросеть разметки не загрузилась", it)
                // Причину показываем в поле message.
                val reason = it.message ?: it.javaClass.simpleName
                _state.update { s -> s.copy(
                    message = "Нейросеть разметки не загрузилась: $reason",
                ) }
            }.getOrNull()
    }

    /** Нейросеть объектов — грузится лениво, один раз. null = загрузка не удалась. */
    private fun objectDetector(): ObjectDetector? {
        // Same lazy, load-once pattern as neuralDetector. Here null makes processObjects skip the
        // frame entirely.
        if (objectsFailed) return null
        objects?.let { return it }
        return runCatching { ObjectDetector(context) }
            .onSuccess { objects = it; Log.i(TAG, "Нейросеть объектов загружена") }
            .onFailure {
                objectsFailed = true
                Log.e(TAG, "Нейросеть объектов не загрузилась", it)
                val reason = it.message ?: it.javaClass.simpleName
                _state.update { s -> s.copy(message = "Нейросеть объектов не загрузилась: $reason") }
            }.getOrNull()
    }

    // These trackers keep history across object frames. They are reset on camera change and used
    // only on the object thread.
    private val objFps = FpsMeter()
    private val fcw = CollisionWarning()
    private val goAlert = GoAlertDetector()
    private val motion = MotionEstimator()

    // Runs the object model on a BGR copy of the frame and marks people and animals inside the
    // lane corridor as hazards. It then feeds the lead vehicle to collision warning and, when
    // enabled, checks traffic-light color and stationary time for the go alert, before publishing
    // detections, fps, time to collision and light.
    private fun processObjects(yuv: ByteArray, settings: AdasSettings) {
        if (!ensureOpenCv()) {
            _state.update { it.copy(message = "OpenCV не загрузился") }
            return
        }
        val (w, h) = FrameConverter.frameSize(yuv.size) ?: run {
            _state.update { it.copy(message = "Неизвестный размер кадра: ${yuv.size} байт") }
            return
        }
        // Without the object model the frame is dropped quietly; the load failure has already been
        // shown through message.
        val det = objectDetector() ?: return
        if (objGen != generation) {
            objGen = generation
            fcw.reset(); goAlert.reset(); motion.reset(); gpsStillSinceMs = 0L
        }
        val conv = objConverter ?: FrameConverter().also { objConverter = it }
        val bgr = conv.toBgr(yuv, w, h, yuvIsYv12())
        val raw = det.detect(bgr)

        val now = SystemClock.elapsedRealtime()
        val cal = LaneCalibration.from(settings)
        // Lane output from the lane thread is read through the state flow. When lanes are off,
        // null is passed to corridorAt and leadVehicle.
        val lane = if (_state.value.laneRunning) _state.value.lane else null
        val g = gps()
        val speed = if (g.isFresh()) g.speedKmh else null

        // Пешеход или животное в нашем коридоре — опасность; пешеход важнее животного.
        var hazardKind: AlertKind? = null
        // Traffic lights are left out of the drawn list and the hazard check, but raw, including
        // lights, still goes to leadVehicle and the light search.
        val objectDets = raw.filter { it.kind != ObjectKind.TRAFFIC_LIGHT }
        var rendered = objectDets.map { d ->
            val hazard = settings.objects && d.kind != ObjectKind.VEHICLE && isHazard(d, lane, cal)
            if (hazard) {
                val k = if (d.kind == ObjectKind.PERSON) AlertKind.PEDESTRIAN else AlertKind.ANIMAL
                // Example: an animal then a person gives PEDESTRIAN; a person then an animal keeps
                // PEDESTRIAN, because an animal sets the kind only while it is still null.
                if (hazardKind == null || k == AlertKind.PEDESTRIAN) hazardKind = k
            }
            if (hazard) d.copy(hazard = true) else d
        }
        // Unknown speed counts as moving, but armed below still demands a known speed unless
        // minSpeedKmh is 0 or below.
        val moving = speed == null || speed >= 10f  // без скорости — не блокируем

        // Пешеход/животное на нашей полосе → сигнал. Только на ходу.
        val kind = hazardKind
        if (kind != null && moving && armed(settings))
            alerts.raise(kind, durationMs = 6_000)
        // Машина впереди нас.
        val detection = leadVehicle(raw, lane, cal)

        val ttc: Float?
        if (settings.fcw) {
            // fcw.update returns whether to warn on this frame; lastTtc is read after the update
            // so it reflects this frame.
            val fired = fcw.update(detection, now, speed, settings.fcwSensitivity)
            ttc = fcw.lastTtc
            if (fired) {
                alerts.raise(AlertKind.COLLISION, durationMs = 4_000)
                // Машину, на которую сработало предупреждение, помечаем как опасную.
                rendered = rendered.map { d ->
                    if (detection != null && sameObject(d, detection)) d.copy(hazard = true) else d
                }
            }
        } else {
            ttc = null
        }

        var color = LightColor.NONE
        // stationaryMs runs only when the go alert or traffic light is enabled, so the motion
        // estimator sees frames only then.
        if (settings.goAlert || settings.trafficLight) {
            val stationary = stationaryMs(yuv, w, h, now, g)
            // Цвет светофора смотрим только на стоянке: самый крупный светофор в верхней части кадра.
            if (settings.trafficLight && stationary > 0L) {
                // Coordinates are fractions of the frame. Only lights whose bottom edge lies above
                // 0.62 of its height count, and the largest box by area wins.
                val lightTop = raw.filter {
                    it.kind == ObjectKind.TRAFFIC_LIGHT && it.y2 < 0.62f
                }.maxByOrNull { d -> (d.x2 - d.x1) * (d.y2 - d.y1) }
                if (lightTop != null) {
                    val clf = lightClassifier ?: LightColorClassifier().also { lightClassifier = it }
                    color = clf.classify(bgr, lightTop)
                }
            }
            // Both sources are passed every time; useLead and useLight choose which of them the go
            // detector may act on.
            if (goAlert.update(detection, color, stationary, now,
                    useLead = settings.goAlert, useLight = settings.trafficLight))
                alerts.raise(AlertKind.GO, durationMs = 5_000)
        }

        // Настройки могли смениться, пока шёл расчёт.
        val current = prefs.adas.value
        // If objects were switched off during this frame, its results are discarded and the
        // cleared state is kept.
        if (!current.needsObjects) {
            _state.update { it.copy(detections = emptyList(), objectFps = 0f, ttcSec = null,
                light = LightColor.NONE) }
            return
        }
        // With only the go alert or traffic light enabled, boxes are computed but not shown.
        _state.update { it.copy(
            enabled = true,
            running = true,
            detections = if (!current.objects && !current.fcw) emptyList() else rendered,
            objectFps = objFps.tick(),
            ttcSec = ttc,
            light = color,
        ) }
    }

    /** Сколько мс машина стоит: по GPS, если фикс свежий и точный, иначе по движению в кадре. */
    private fun stationaryMs(yuv: ByteArray, w: Int, h: Int, now: Long, g: GpsInfo): Long {
        // The motion estimator is updated on every call, even when GPS decides, so its history
        // stays current.
        val still = motion.update(yuv, w, h, now)
        // The accuracy range excludes a reported accuracy of 0. Example: a fix with 8 m accuracy
        // at 1 km/h first seen at 5000 ms returns 0, and at 5150 ms returns 150.
        if (g.isFresh(now) && g.accuracyM in 0.1f..25f) {
            if (g.speedKmh < 3f) {
                if (gpsStillSinceMs == 0L) gpsStillSinceMs = now
                return now - gpsStillSinceMs
            }
            gpsStillSinceMs = 0L
            return 0L
        }
        gpsStillSinceMs = 0L
        return still
    }

    /** Опасен ли объект: пешеход или животное в нашем коридоре (с запасом 3% ширины) и близко. */
    private fun isHazard(d: Detection, lane: LaneResult?, cal: LaneCalibration): Boolean {
        // Larger y is lower in the frame; the corridor is evaluated at the object's bottom edge.
        val cx = (d.x1 + d.x2) / 2f
        val bottom = d.y2
        // An object whose top edge is already below the hood line is ignored.
        if (d.y1 > cal.hood) return false
        val (xl, xr) = corridorAt(bottom, lane, cal.horizon, cal.centerX)
        // Example: for a corridor from 0.40 to 0.60, a center at 0.62 passes (up to 0.63) and one
        // at 0.64 is rejected.
        if (cx !in (xl - 0.03f)..(xr + 0.03f)) return false
        val height = d.y2 - d.y1
        // Animals need a smaller box height than people, 0.06 versus 0.10. Example: a person box
        // from 0.50 to 0.58 has its bottom past 0.55 but is too short to count.
        return when (d.kind) {
            // Нижний край ниже середины кадра и достаточная высота — объект рядом.
            ObjectKind.PERSON -> bottom > 0.55f && height > 0.10f
            ObjectKind.ANIMAL -> bottom > 0.55f && height > 0.06f
            else -> false
        }
    }

    /** Знаки — на своём потоке расчётов. Отслеживатель решает, что показать и что произнести. */
    private fun processSigns(yuv: ByteArray, settings: AdasSettings) {
        // Unlike the other pipelines, sign failures return without any message.
        if (!ensureOpenCv()) return
        val (w, h) = FrameConverter.frameSize(yuv.size) ?: return
        val recognizer = signRecognizer() ?: return
        val conv = signConverter ?: FrameConverter().also { signConverter = it }
        val bgr = conv.toBgr(yuv, w, h, yuvIsYv12())
        val now = SystemClock.elapsedRealtime()
        val g = gps()
        val fresh = g.isFresh(now)
        // Пройденный путь — интегрируем скорость по GPS.
        if (fresh && lastOdoMs > 0L) odometerM += g.speedKmh / 3.6 * ((now - lastOdoMs) / 1000.0)
        // Example: 54 km/h over 250 ms adds 15 m/s times 0.25 s, which is 3.75 m. lastOdoMs
        // advances even on stale fixes, so time without a fresh fix is skipped rather than
        // credited later.
        lastOdoMs = now
        // The detector is told whether the tracker currently holds a restriction.
        val dets = recognizer.detect(bgr, signTracker.hasRestriction)
        val events = signTracker.update(
            dets, now, odometerM, fresh = fresh,
            speedSigns = settings.speedSigns,
            overtakeSigns = settings.overtakeSigns,
        )
        // Signs turned off while this frame was read stay cleared.
        if (!prefs.adas.value.needsSigns) return
        // The tracker state is published only after update, so the shown signs match the events
        // raised below.
        _signs.value = signTracker.state
        _state.update { it.copy(enabled = true, running = true, signFps = signFps.tick()) }
        // Events are raised after publishing, in the order the tracker returned them.
        for (e in events) when (e) {
            is SignTracker.Event.Limit ->
                alerts.raise(AlertKind.SPEED_LIMIT, VoicePrompt.limit(e.kmh),
                    value = e.kmh, durationMs = 2_000)
            // No-overtaking alerts stay up longer than speed-limit alerts, 5000 ms versus 2000 ms.
            SignTracker.Event.NoOvertaking ->
                alerts.raise(AlertKind.NO_OVERTAKING, durationMs = 5_000)
            // Отмены ограничений — только голосом, без сигнала в AlertCenter.
            SignTracker.Event.OvertakeAllowed ->
                if (prefs.adas.value.voice) voice.play(VoicePrompt.OVERTAKE_ALLOWED)
            // The voice setting is read fresh at the moment each event is handled.
            SignTracker.Event.LimitEnded ->
                if (prefs.adas.value.voice) voice.play(VoicePrompt.SPEED_LIMIT_END)
        }
    }

    /** Распознавание знаков — грузится лениво, один раз. null = загрузка не удалась. */
    private fun signRecognizer(): SignRecognizer? {
        // Same lazy, load-once pattern; a failure leaves signs off for this instance and shows its
        // reason in message.
        if (signsFailed) return null
        signRecognizer?.let { return it }
        return runCatching { SignRecognizer(context) }
            .onSuccess { signRecognizer = it; Log.i(TAG, "Распознавание знаков загружено") }
            .onFailure {
                signsFailed = true
                Log.e(TAG, "Распознавание знаков не загрузилось", it)
                // Как и с нейросетью разметки выше: причину показываем в поле message.
                val reason = it.message ?: it.javaClass.simpleName
                _state.update { s -> s.copy(
                    message = "Распознавание знаков не загрузилось: $reason",
                ) }
            }.getOrNull()
    }

    // Averages ticks over windows of at least 2 s and returns the last value in between; it
    // returns 0 until the first window closes. Example: 17 ticks with the window closing at 2125
    // ms give 17 * 1000 / 2125 = 8.0 fps. Each meter is ticked from only one worker thread.
    private class FpsMeter {
        private var count = 0
        private var windowStart = 0L
        private var value = 0f
        fun tick(): Float {
            val now = SystemClock.elapsedRealtime()
            if (windowStart == 0L) windowStart = now
            count++
            if (now - windowStart >= 2_000) {
                value = count * 1000f / (now - windowStart)
                count = 0; windowStart = now
            }
            return value
        }
    }
}
