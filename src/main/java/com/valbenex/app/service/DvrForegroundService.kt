/*
 * Builds the recorder's engines in onCreate, wires their callbacks to one another, starts them and
 * keeps a foreground notification, and hands the service to bound clients through LocalBinder.
 * State reaches the rest of the app through the engines' StateFlows and through collectors
 * launched on the service scope. GPS points go to the track store, the speed-camera warner and
 * auto-lock. USB cameras reported by cameraController record back-to-back segments tracked in
 * recordingCams, and refreshUi folds those and the storage state into uiState. onDestroy cancels
 * the scope before stopping the engines one by one.
 */
package com.valbenex.app.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.jiangdg.ausbc.MultiCameraClient
import com.jiangdg.ausbc.callback.ICameraStateCallBack
import com.jiangdg.ausbc.callback.ICaptureCallBack
import com.lorvivan.cameramjpeg.UvcCamera
import com.valbenex.app.R
import com.valbenex.app.adas.AdasEngine
import com.valbenex.app.alerts.AlertCenter
import com.valbenex.app.autolock.AutoLock
import com.valbenex.app.camera.DvrCameraController
import com.valbenex.app.data.AppDatabase
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.data.DvrSettings
import com.valbenex.app.data.SettingsRepository
import com.valbenex.app.location.GpsInfo
import com.valbenex.app.location.LocationTracker
import com.valbenex.app.lorvivan.LorvivanDvrController
import com.valbenex.app.speedcam.SpeedCamWarner
import com.valbenex.app.storage.StorageManager
import com.valbenex.app.track.TrackStore
import com.valbenex.app.update.AppUpdater
import com.valbenex.app.update.StatsReporter
import com.valbenex.app.util.AppVisibility
import com.valbenex.app.util.Constants
import com.valbenex.app.voice.VoicePlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * Фоновая служба регистратора: создаёт и связывает все движки (регистратор, USB-камеры,
 * ADAS, GPS, камеры скорости, автоблокировку, хранилище, статистику, обновления, мини-окно)
 * и держит уведомление о записи.
 */
class DvrForegroundService : Service() {

    /**
     * Returned from onBind, getService gives a client bound in the same process this service
     * instance, and the client reaches the public engine fields through it.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DvrForegroundService = this@DvrForegroundService
    }

    private val binder = LocalBinder()
    private val scope = ServiceScopeFactory()
    private lateinit var prefs: AppPrefs
    private lateinit var storage: StorageManager
    private lateinit var stats: StatsReporter
    private lateinit var location: LocationTracker

    /**
     * All the lateinit engines below are assigned in onCreate, and reading one earlier throws
     * UninitializedPropertyAccessException. The delegating getters further down behave the same
     * way.
     */
    lateinit var lorvivan: LorvivanDvrController
    lateinit var cameraController: DvrCameraController
    lateinit var voice: VoicePlayer
    lateinit var alerts: AlertCenter
    lateinit var adas: AdasEngine
    lateinit var tracks: TrackStore
    lateinit var speedCams: SpeedCamWarner
    lateinit var autoLock: AutoLock
    lateinit var updater: AppUpdater
    var miniWindow: MiniWindow? = null
    @Volatile var currentSettings = DvrSettings()

    private val _uiState = MutableStateFlow(DvrUiState())
    val uiState: StateFlow<DvrUiState> = _uiState.asStateFlow()
    val dvrUiState: StateFlow<DvrUiState> get() = uiState
    /**
     * Each getter reads the engine's flow when it is called, so it works only after onCreate has
     * run.
     */
    val lorvivanState get() = lorvivan.state
    val lorvivanEvents get() = lorvivan.events
    val adasState get() = adas.state
    val visualAlert get() = alerts.visual
    val gps get() = location.state
    val gnss get() = location.gnss
    val updateState get() = updater.state

    /** Камеры, которые сейчас пишут сегмент (по deviceId). */
    private val recordingCams = ConcurrentHashMap.newKeySet<Int>()

    override fun onCreate() {
        super.onCreate()
        prefs = AppPrefs.get(this)
        storage = StorageManager(this)
        // Created before startForeground because buildNotification reads lorvivan.state for its
        // title and text.
        lorvivan = LorvivanDvrController(this)
        // Started before anything else so the 5 s foreground deadline is met.
        startForeground(Constants.NOTIFICATION_ID, buildNotification())

        voice = VoicePlayer(this)
        alerts = AlertCenter(prefs, voice)
        location = LocationTracker(this)
        // AdasEngine reads these lambdas when it calls them, so they return the current GPS fix,
        // preview channel and display settings rather than values captured here. yuvIsYv12 is true
        // only once UvcCamera is loaded and the UVC format it reports is non-zero.
        adas = AdasEngine(
            this, voice, alerts,
            gps = { location.state.value },
            yuvIsYv12 = { UvcCamera.isLoaded() && lorvivan.uvc.getYuvFormart() != 0 },
            channel = { lorvivan.state.value.previewChannel },
            framesMirrored = { AppDatabase.get(this).current.value.displayFor(lorvivan.state.value.previewChannel).mirror },
        )
        tracks = TrackStore(this)
        speedCams = SpeedCamWarner(this, prefs, alerts)
        // The clip is locked on the DVR itself; the answer says whether it worked.
        autoLock = AutoLock(this, prefs, alerts) { onDone ->
            lorvivan.scope.launch(lorvivan.nativeDispatcher) {
                // onDone receives false when ready() returns null and also when setLocked returns
                // anything but true. It runs on lorvivan.nativeDispatcher, not on the caller's
                // thread.
                onDone(lorvivan.ready()?.setLocked(lorvivan.transport, true) == true)
            }
        }
        // Every GPS point reaches the speed-camera warner and auto-lock. The track store gets a
        // point only while the track setting is on at that moment.
        location.addPointListener { g ->
            if (prefs.adas.value.track) tracks.onLocation(g)
            speedCams.onLocation(g)
            autoLock.onLocation(g)
        }
        updater = AppUpdater(this)
        stats = StatsReporter(this)
        miniWindow = MiniWindow(this, lorvivan)
        cameraController = DvrCameraController(this).apply { addListener(cameraListener) }

        // Every engine is constructed before any is started, so the listeners wired above can
        // reach all of them, and the collectors are launched only after these starts.
        adas.start()
        lorvivan.start()
        cameraController.start()
        location.start()
        stats.onLaunch()

        scope.launch { collectAdasSettings(prefs, this@DvrForegroundService) }
        scope.launch { watchAnonStats(prefs, stats) }
        scope.launch { lorvivan.state.collect(LorvivanStatsCollector(stats)) }
        scope.launch { lorvivan.state.collect(NotificationCollector(Ref.ObjectRef(), this@DvrForegroundService)) }
        scope.launch { lorvivan.state.collect(HwOrientationCollector(Ref.ObjectRef(), this@DvrForegroundService, scope)) }
        scope.launch { lorvivan.voice.collect(VoicePromptCollector(prefs, this@DvrForegroundService)) }
        scope.launch { SettingsRepository(this@DvrForegroundService).settingsFlow.collect(SettingsCollector(this@DvrForegroundService)) }
        scope.launch { AppVisibility.foreground.collect(ForegroundUpdateCollector(this@DvrForegroundService, stats)) }
        // The four flows are merged through toMiniWanted, and distinctUntilChanged lets the
        // collector run only when that result changes, not on every emission of its inputs.
        scope.launch {
            combine(AppVisibility.foreground, lorvivan.state, prefs.adas, AppDatabase.get(this@DvrForegroundService).current, ::toMiniWanted)
                .distinctUntilChanged().collect(MiniWindowCollector(this@DvrForegroundService))
        }
        // Copies each GPS value into uiState. update retries the copy if another writer, such as
        // refreshUi, changed the state in the meantime.
        scope.launch { location.state.collect { g -> _uiState.update { it.copy(gps = g) } } }
        // Publishes camera and storage state once, before any camera callback arrives.
        refreshUi()
    }

    /**
     * The stop action comes from the notification's stop button built in buildNotification. Any
     * other start keeps the service sticky, including the null intent of a sticky restart.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == Constants.ACTION_STOP_SERVICE) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * The scope is cancelled first so the collectors stop before the engines they read.
     * tracks.closeTrip runs last, after GPS has stopped.
     */
    override fun onDestroy() {
        scope.cancel()
        miniWindow?.hide()
        cameraController.stop()
        lorvivan.stop()
        adas.stop()
        location.stop()
        speedCams.stop()
        autoLock.stop()
        tracks.closeTrip()
        super.onDestroy()
    }

    /**
     * OPENED starts the segment chain. Every other state drops the camera from recordingCams, so
     * its slot stops showing as recording.
     */
    private val cameraListener = object : DvrCameraController.Listener {
        override fun onCameraReady(camera: MultiCameraClient.ICamera) {
            scope.launch { openHeadlessAfterDelay(camera, this@DvrForegroundService) }
        }

        override fun onCameraState(camera: MultiCameraClient.ICamera, state: ICameraStateCallBack.State, msg: String?) {
            if (state == ICameraStateCallBack.State.OPENED) recordSegment(camera)
            else recordingCams.remove(camera.usbDevice.deviceId)
            refreshUi()
        }

        override fun onCamerasChanged(cameras: List<MultiCameraClient.ICamera>) = refreshUi()
    }

    /**
     * Пишет один сегмент длиной segmentDurationMin; по его окончании, пока камера открыта,
     * начинается следующий. Перед каждым сегментом освобождается место.
     */
    private fun recordSegment(camera: MultiCameraClient.ICamera) {
        // Settings are read once per segment, so a changed duration or free-space threshold takes
        // effect at the next segment.
        val s = currentSettings
        // The threshold is in MiB converted to bytes: 500 becomes 500 × 1,048,576 = 524,288,000.
        storage.ensureFreeSpace(s.minFreeSpaceMb * MIB)
        // Without a recording directory no segment starts, and the chain stays stopped until the
        // camera reports OPENED again.
        val dir = storage.getRecordingDir() ?: return
        val id = camera.usbDevice.deviceId
        // The name has the form CAM<deviceId>_yyyyMMdd_HHmmss_SSS.mp4. The milliseconds keep a
        // follow-on segment from reusing the name of one that ended in the same second, and
        // Locale.US keeps the digits ASCII.
        val name = "CAM${id}_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + ".mp4"
        // The last argument is the segment length in seconds: a segmentDurationMin of 3 gives 180.
        camera.captureVideoStart(object : ICaptureCallBack {
            override fun onBegin() { recordingCams.add(id); refreshUi() }
            override fun onError(error: String?) { recordingCams.remove(id); refreshUi() }
            // A new segment starts only while the camera is still open, and that segment's onBegin
            // refreshes the UI. refreshUi is called here only when the chain stops.
            override fun onComplete(path: String?) {
                recordingCams.remove(id)
                if (camera.isCameraOpened()) recordSegment(camera) else refreshUi()
            }
        }, File(dir, name).path, s.segmentDurationMin * 60L)
    }

    private fun refreshUi() {
        // One slot per camera, in the controller's order, marked as recording while its deviceId
        // is in recordingCams.
        val cams = cameraController.getCameras().map { CameraSlotUiState(isRecording = it.usbDevice.deviceId in recordingCams) }
        val storageState = storage.getStorageState(currentSettings.minFreeSpaceMb * MIB)
        _uiState.update { it.copy(cameras = cams, storageState = storageState) }
    }

    private fun buildNotification(): Notification {
        val st = lorvivan.state.value
        // The open and stop intents use request codes 0 and 1 and are immutable.
        // FLAG_UPDATE_CURRENT updates an existing one in place when the notification is rebuilt.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val open = PendingIntent.getActivity(this, 0, packageManager.getLaunchIntentForPackage(packageName), flags)
        val stop = PendingIntent.getService(
            this, 1, Intent(this, DvrForegroundService::class.java).setAction(Constants.ACTION_STOP_SERVICE), flags,
        )
        // The title follows recording and the text follows connection, both read from the single
        // state snapshot taken above. setOngoing keeps the notification from being swiped away.
        return NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(if (st.recording) R.string.notif_title_recording else R.string.notif_title_idle))
            .setContentText(getString(if (st.isConnected) R.string.notif_text_recording else R.string.notif_text_no_camera))
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(0, getString(R.string.notif_action_open), open)
            .addAction(0, getString(R.string.notif_action_stop), stop)
            .build()
    }

    /** Перестроить уведомление под текущее состояние регистратора. */
    fun updateNotification() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(Constants.NOTIFICATION_ID, buildNotification())
    }

    /** Запустить GPS (после выдачи разрешения) и обновить сведения о спутниках. */
    fun ensureLocation() {
        location.start()
        location.refreshGnss()
    }

    fun currentGps(): GpsInfo = location.state.value

    fun hasAccelerometer(): Boolean = autoLock.hasAccelerometer

    fun retryUsbPermissions() {
        // Retries both USB paths: the camera controller's permissions and a scan for the DVR.
        cameraController.retryPermissions()
        lorvivan.scan()
    }

    /** Очистить каталог записи в фоне; результат приходит в главный поток. */
    fun formatStorage(onDone: (Boolean) -> Unit) {
        // refreshUi runs after formatting so the storage state reflects the cleared directory, and
        // onDone is switched to the main thread.
        scope.launch {
            val ok = storage.formatStorage()
            refreshUi()
            withContext(Dispatchers.Main) { onDone(ok) }
        }
    }

    companion object {
        /**
         * Bytes in one mebibyte, 1,048,576.
         */
        private const val MIB = 1024L * 1024L
    }
}
