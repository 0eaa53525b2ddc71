/*
 * Connects the UI to a bound DvrForegroundService. _boundService holds the service or null, and
 * every service-backed state flow is rebuilt from it with flatMapLatest, so screens see default
 * values until binding and switch over when the service connects or disconnects. Recorder commands
 * go to the service's Lorvivan controller through lorvivan() and do nothing while no service is
 * bound. The class also drains a sequential copy queue from the recorder to local storage,
 * publishing progress in _copy, and serializes camera flip changes with a mutex. bindService must
 * run before any forwarding has an effect, and onCleared unbinds.
 */
package com.valbenex.app.viewmodel

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbenex.app.adas.AdasState
import com.valbenex.app.adas.SignState
import com.valbenex.app.alerts.VisualAlert
import com.valbenex.app.data.AdasSettings
import com.valbenex.app.data.AppDatabase
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.data.CameraFlip
import com.valbenex.app.data.DvrProfile
import com.valbenex.app.lorvivan.CopyResult
import com.valbenex.app.lorvivan.DvrFile
import com.valbenex.app.lorvivan.DvrFileType
import com.valbenex.app.lorvivan.FvsmLibVariant
import com.valbenex.app.lorvivan.LorvivanDvrController
import com.valbenex.app.lorvivan.LorvivanState
import com.valbenex.app.location.GnssInfo
import com.valbenex.app.location.GpsInfo
import com.valbenex.app.service.DvrForegroundService
import com.valbenex.app.service.DvrUiState
import com.valbenex.app.speedcam.CamDbState
import com.valbenex.app.speedcam.SpeedCamState
import com.valbenex.app.storage.StorageTarget
import com.valbenex.app.storage.VideoStorage
import com.valbenex.app.track.TrackPoint
import com.valbenex.app.track.TripInfo
import com.valbenex.app.update.UpdateState
import com.valbenex.app.util.AppRestarter
import com.valbenex.app.util.FactoryReset
import com.jiangdg.ausbc.MultiCameraClient
import com.jiangdg.ausbc.camera.bean.PreviewSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps little state of its own: preview mode, copy progress and the two selection fields.
 * Everything else is read from the bound service or from AppPrefs and AppDatabase.
 */
class CameraViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Single source for all service-backed flows. The ServiceConnection callbacks set it and
     * unbindService clears it, and while it is null every forwarding method is a no-op.
     */
    private val _boundService = MutableStateFlow<DvrForegroundService?>(null)

    /**
     * Starts on the first camera. togglePreviewMode and toggleBothCameras change it according to
     * cameraCount.
     */
    private val _previewMode = MutableStateFlow(PreviewMode.CAM1)
    val previewMode: StateFlow<PreviewMode> = _previewMode.asStateFlow()

    /**
     * Non-null only between bindService and unbindService, and bindService uses it to avoid
     * binding twice.
     */
    private var serviceConnection: ServiceConnection? = null

    /**
     * copyFiles starts a new queue-draining job only when this is null or no longer active, so it
     * launches at most one consumer of the queue at a time.
     */
    private var copyJob: Job? = null

    /**
     * Состояние записи из текущего сервиса; пока сервис не подключён — значения по умолчанию.
     */
    val uiState: StateFlow<DvrUiState> = _boundService
        .flatMapLatest { svc -> svc?.dvrUiState ?: flowOf(DvrUiState()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DvrUiState())

    /** Состояние контроллера Lorvivan (по умолчанию, если сервис не подключён). */
    val lorvivanState: StateFlow<LorvivanState> = _boundService
        .flatMapLatest { svc -> svc?.lorvivanState ?: flowOf(LorvivanState()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), LorvivanState())

    /** Текстовые уведомления контроллера Lorvivan — для показа в UI. */
    val lorvivanEvents: Flow<String> = _boundService
        .flatMapLatest { svc -> svc?.lorvivanEvents ?: flowOf() }

    /**
     * Declared internal, so code elsewhere in the module can write it in addition to copyFiles,
     * cancelCopy and runCopyQueue.
     */
    internal val _copy = MutableStateFlow(CopyState())
    val copyState: StateFlow<CopyState> = _copy.asStateFlow()

    /**
     * Looked up on every call rather than cached, so commands always reach the controller of the
     * currently bound service.
     */
    private fun lorvivan() = _boundService.value?.lorvivan

    /** Управление записью/панелью Lorvivan. */
    fun toggleRecording() { lorvivan()?.toggleRecording() }
    /**
     * Like the other forwarding commands, this is ignored without feedback while no service is
     * bound.
     */
    fun toggleLock() { lorvivan()?.toggleLock() }
    fun toggleMic() { lorvivan()?.toggleMic() }
    fun toggleWatermark() { lorvivan()?.toggleWatermark() }
    fun takePhoto() { lorvivan()?.takePhoto() }
    fun formatCard() { lorvivan()?.formatCard() }
    fun syncTime() { lorvivan()?.syncTime() }

    /** Установить длительность фрагмента видео (мин). */
    fun setVideoDuration(minutes: Int) { lorvivan()?.setVideoDuration(minutes) }

    /** Повторное сканирование/подключение регистратора. */
    fun reconnect() { lorvivan()?.scan() }

    /** Переключить вид на следующую камеру. */
    fun switchCamera() { lorvivan()?.switchCamera() }

    /** Длительности фрагмента, доступные контроллеру; без контроллера — 1, 2, 3 мин. */
    fun videoDurations(): List<Int> = lorvivan()?.videoDurations() ?: listOf(1, 2, 3)

    /**
     * Reports false until a controller is available.
     */
    fun supportsWatermark(): Boolean = lorvivan()?.supportsWatermark() ?: false

    /**
     * Also false while unbound.
     */
    fun supportsSeek(): Boolean = lorvivan()?.supportsSeek() ?: false

    /** Принято кадров и размер последнего кадра (байт). */
    fun frameStats(): Pair<Long, Int> =
        lorvivan()?.let { it.framesReceived to it.lastFrameBytes } ?: (0L to 0)

    /**
     * Forwarded only to the controller present now. A listener set before binding is not kept and
     * must be set again after the service connects.
     */
    fun setStreamListener(l: LorvivanDvrController.StreamListener?) { lorvivan()?.setStreamListener(l) }

    /**
     * Reaches whichever controller is current at call time, which may differ from the one the
     * listener was set on if the service changed in between.
     */
    fun clearStreamListener(l: LorvivanDvrController.StreamListener) { lorvivan()?.clearStreamListener(l) }

    /** Перевести регистратор в режим просмотра записей. */
    suspend fun enterPlayback(): Boolean = lorvivan()?.enterPlayback() == true

    /**
     * An empty list can also simply mean that no service is bound.
     */
    suspend fun listFiles(type: DvrFileType): List<DvrFile> = lorvivan()?.listFiles(type) ?: emptyList()

    /**
     * The == true comparison turns the null from a missing controller into false.
     */
    suspend fun play(file: DvrFile): Boolean = lorvivan()?.play(file) == true

    suspend fun exitPlayback() { lorvivan()?.exitPlayback() }

    /** Запустить воспроизведение файла заново. */
    fun replay(file: DvrFile) {
        // Runs in viewModelScope, so the request is dropped if the view model is cleared. Unlike
        // play, its result is discarded.
        viewModelScope.launch { lorvivan()?.play(file) }
    }

    /**
     * These playback controls report nothing back.
     */
    fun pause() { lorvivan()?.pausePlay() }
    fun resume() { lorvivan()?.resumePlay() }
    fun stopPlay() { lorvivan()?.stopPlay() }
    fun seek(seconds: Int) { lorvivan()?.seekTo(seconds) }
    fun step(forward: Boolean) { lorvivan()?.stepPlay(forward) }

    /**
     * A plain field shared between screens. It is neither observable nor saved.
     */
    var selectedFile: DvrFile? = null

    /**
     * false while unbound.
     */
    fun supportsCopy(): Boolean = lorvivan()?.supportsCopy() ?: false

    /** Куда можно копировать файлы с регистратора. */
    fun copyTargets(): List<StorageTarget> = VideoStorage.targets(getApplication<Application>(), true)

    /** Имена файлов, уже лежащих в папках «Saved» всех накопителей. */
    fun copiedNames(): Set<String> {
        // Collects bare file names only, so type and medium play no part in the match.
        val ctx = getApplication<Application>()
        val names = ArrayList<String>()
        // Calls targets without the second argument that copyTargets passes, so the media scanned
        // here may differ from the copy targets.
        for (t in VideoStorage.targets(ctx)) {
            for (d in VideoStorage.existingDirs(ctx, t, "Saved")) {
                // list() can return null for an unreadable directory, and such a directory then
                // contributes nothing.
                names.addAll(d.list()?.toList() ?: emptyList())
            }
        }
        // The set merges equal names found on several media.
        return names.toSet()
    }

    /**
     * Поставить отмеченные файлы в очередь копирования в [target]; во время активного
     * копирования используется текущая цель. Файлы копируются последовательно, уже
     * стоящие в очереди или копируемые повторно не добавляются.
     */
    fun copyFiles(files: List<DvrFile>, target: StorageTarget?) {
        // The method works on this one snapshot and writes back a modified copy of it.
        val cur = _copy.value
        // While a copy is active, its target takes priority over the argument, so one run never
        // writes to two destinations. With no active copy and a null target, the request is
        // dropped.
        val dest = if (cur.active) cur.target else target
        if (dest == null) return

        // дедуп по (тип, имя)
        // The file being copied right now is no longer in the queue, so it is added back here;
        // otherwise a repeated request for it would enqueue a second copy.
        val enqueued = (cur.queue + listOfNotNull(cur.current)).map { copyKey(it) }.toSet()
        // distinctBy also drops duplicates within the incoming list itself, so selecting the same
        // type and name twice queues it once.
        val fresh = files.filter { copyKey(it) !in enqueued }.distinctBy { copyKey(it) }
        // With nothing new to add, neither the state nor the job is touched, so totalFiles does
        // not grow.
        if (fresh.isEmpty()) return

        // totalFiles accumulates across additions during one run. For example, with 3 files
        // queued, adding 2 new ones raises it from 3 to 5 while finished keeps counting completed
        // files.
        _copy.value = cur.copy(
            queue = cur.queue + fresh,
            totalFiles = cur.totalFiles + fresh.size,
            target = dest
        )
        // A running job picks up the new files from _copy on its next loop turn. Otherwise a new
        // job starts with dest.
        if (copyJob?.isActive != true) {
            copyJob = viewModelScope.launch { runCopyQueue(dest) }
        }
    }

    /** Остановить очередь копирования и сбросить прогресс. */
    fun cancelCopy() {
        // The stop notice is shown only when CopyState reports an active copy.
        if (_copy.value.active) {
            lorvivan()?.notify("Копирование остановлено")
        }
        // Cancellation takes effect at a suspension point inside runCopyQueue, and the summary
        // message is not shown because the state is reset right here.
        copyJob?.cancel()
        copyJob = null
        _copy.value = CopyState()
    }

    /**
     * Copies one file at a time and re-reads _copy on every loop turn, so files that copyFiles
     * adds meanwhile are copied too.
     */
    private suspend fun runCopyQueue(dest: StorageTarget) {
        val controller = lorvivan()
        // Without a controller, the queued files are discarded without any notice.
        if (controller == null) { _copy.value = CopyState(); return }
        // The Saved folder is resolved on the IO dispatcher. A null result means it could not be
        // provided on that medium.
        val dir = withContext(Dispatchers.IO) { VideoStorage.dir(getApplication<Application>(), dest, "Saved") }
        if (dir == null) {
            controller.notify("Не удалось записать в «${dest.title}» — проверьте флешку")
            _copy.value = CopyState()
            return
        }

        // Counters for the final summary. lastFail keeps only the most recent failure reason.
        var ok = 0; var exists = 0; var failed = 0; var lastFail = ""
        while (true) {
            val cur = _copy.value
            // The loop ends when the queue is empty.
            val file = cur.queue.firstOrNull() ?: break
            // Moves the file from the queue to current before copying and zeroes the per-file
            // progress.
            _copy.value = cur.copy(
                queue = cur.queue.drop(1), current = file,
                done = 0L, total = 0L, bytesPerSec = 0L
            )
            // The speed below is averaged from this moment, separately for each file.
            val startMs = System.currentTimeMillis()

            when (val r = controller.copyFile(file, dir) { done, total ->
                val now = System.currentTimeMillis()
                // Clamping to 1 ms avoids a division by zero when a callback arrives in the same
                // millisecond.
                val dt = (now - startMs).coerceAtLeast(1)
                // For example, 6,000,000 bytes after 1,500 ms gives 4,000,000 bytes per second.
                val bps = done * 1000 / dt        // байт/сек, целочисленно
                // Re-reads _copy instead of using cur, so queue additions made by copyFiles since
                // then are kept.
                _copy.value = _copy.value.copy(
                    done = done, total = total, bytesPerSec = bps
                )
            }) {
                is CopyResult.Ok -> ok++
                is CopyResult.Exists -> exists++
                is CopyResult.NoSpace -> {
                    // NoSpace ends the whole run, not just this file.
                    controller.notify(
                        "Не хватает места: нужно ${mb(r.need)}, свободно ${mb(r.free)}. " +
                            "Копирование остановлено"
                    )
                    // оставшиеся в очереди не копируем — считаем их неудачей
                    failed += _copy.value.queue.size + 1
                    // The +1 counts the file that hit the limit, so with 4 files still queued,
                    // failed grows by 5. Emptying the queue makes the next loop turn break.
                    _copy.value = _copy.value.copy(queue = emptyList())
                }
                is CopyResult.Failed -> { failed++; lastFail = r.reason }
            }
            // файл закончен — текущего нет, счётчик готовых растёт.
            val c0 = _copy.value
            // finished grows for every outcome, including Exists, Failed and NoSpace.
            _copy.value = c0.copy(current = null, finished = c0.finished + 1)
        }

        val destName = VideoStorage.describe(dest, dir)
        // A ". " separator is added only after an earlier part. For example, ok=3 and one failure
        // give the copied part, then the failure part with the last reason in parentheses.
        val msg = buildString {
            if (ok > 0) append("Скопировано: $ok → $destName")
            if (exists > 0) { if (isNotEmpty()) append(". "); append("Уже были скопированы: $exists") }
            if (failed > 0) {
                if (isNotEmpty()) append(". ")
                append("Не скопировано: $failed")
                if (lastFail.isNotEmpty()) append(" ($lastFail)")
            }
        }
        // All counters stay zero only if the queue was empty at start, and then no message is
        // shown.
        if (msg.isNotEmpty()) controller.notify(msg)
        // Resets to a fresh CopyState, so counters and target do not carry over to the next run.
        _copy.value = CopyState()
    }

    /** Человекочитаемый размер для сообщений копирования. */
    private fun mb(bytes: Long): String =
        if (bytes >= 1_073_741_824L) "%.1f ГБ".format(bytes / 1_073_741_824.0)
        else "${bytes / (1024 * 1024)} МБ"

    /** Запросить определение местоположения у сервиса. */
    fun ensureLocation() {
        // No-op while unbound.
        _boundService.value?.ensureLocation()
    }

    /** Ручное обновление базы камер скорости. */
    fun refreshSpeedCamDb() {
        // The refresh uses the service's current GPS data and is skipped while unbound.
        val svc = _boundService.value ?: return
        svc.speedCams.refreshDatabase(svc.currentGps())
    }

    /**
     * Kotlin runs property initializers in declaration order, so properties that use appPrefs or
     * db must stay below these lines.
     */
    private val appPrefs = AppPrefs.get(application)

    /**
     * The same ordering rule as appPrefs applies to db.
     */
    private val db: AppDatabase = AppDatabase.get(application)

    /** Текущий профиль камер. */
    val dvrProfile: StateFlow<DvrProfile> = db.current

    /**
     * Used only by setFlip.
     */
    private val flipMutex = Mutex()

    /** Изменить отражение/переворот канала и применить его. */
    fun setFlip(channel: Int, transform: (CameraFlip) -> CameraFlip) {
        // Runs on IO because the database is written.
        viewModelScope.launch(Dispatchers.IO) {
            // Мьютекс делает «прочитать — преобразовать — записать» атомарным,
            // чтобы быстрые повторные нажатия не теряли флаги.
            flipMutex.withLock {
                // Several taps queue up on the mutex, so each transform sees the result of the one
                // before it.
                db.updateFlip(channel, transform)
                // Reads the profile back after the update, so f holds the combined mirror and flip
                // flags for this channel.
                val f = db.current.value.forChannel(channel)
                // For channel 2 the hardware flag is always stored as false, whatever the flags
                // are.
                if (channel == 2) {
                    // Задняя камера аппаратно не переворачивается: отражение только на экране,
                    // запись регистратора остаётся без отражения.
                    db.setHw(2, false)
                    // The notice appears only when mirror or flip is set.
                    if (f.mirror || f.flip) {
                        lorvivan()?.notify(
                            "Задняя камера: отражено изображение на экране " +
                                "(запись регистратор не отражает)"
                        )
                    }
                } else {
                    // Остальные каналы: аппаратная ориентация через контроллер, результат запоминается.
                    val applied = lorvivan()?.applyHwOrientation(channel, f.mirror, f.flip)
                    // With no controller the stored hardware flag keeps its previous value.
                    if (applied != null) db.setHw(channel, applied)
                }
            }
        }
    }

    /** Разрешения записи, поддерживаемые контроллером. */
    fun resolutions(): List<Pair<Int, String>> = lorvivan()?.resolutions() ?: emptyList()

    /** Сменить разрешение записи. */
    fun setResolution(id: Int) { lorvivan()?.setResolution(id) }

    /** Сброс к заводским настройкам. */
    fun factoryReset() { FactoryReset.run(getApplication<Application>()) }

    /** OTA: скачать и установить обновление. */
    fun startUpdate() { _boundService.value?.updater?.downloadAndInstall() }

    /** OTA: отложить обновление. */
    fun updateLater() { _boundService.value?.updater?.later() }

    /** OTA: проверить обновление сейчас. */
    fun checkUpdateNow() { _boundService.value?.updater?.checkNow() }

    /** OTA: удалить старый пакет перед обновлением. */
    fun updateUninstallOld() { _boundService.value?.updater?.uninstallForUpdate() }

    /** Есть ли акселерометр (null — сервис не подключён). */
    fun hasAccelerometer(): Boolean? = _boundService.value?.hasAccelerometer()

    /**
     * Like selectedFile, a plain unobserved field.
     */
    var selectedTrip: TripInfo? = null

    /** Список сохранённых поездок. */
    suspend fun trips(): List<TripInfo> = withContext(Dispatchers.IO) {
        // Returns an empty list while unbound.
        _boundService.value?.tracks?.trips() ?: emptyList()
    }

    /** Точки одной поездки. */
    suspend fun tripPoints(id: String): List<TrackPoint> = withContext(Dispatchers.IO) {
        // Also empty when the service is missing.
        _boundService.value?.tracks?.load(id) ?: emptyList()
    }

    /** Экспорт трека в GPX (null — сервис не подключён). */
    suspend fun exportGpx(id: String): String? = withContext(Dispatchers.IO) {
        // Both an unbound service and exportGpx itself can produce null.
        _boundService.value?.tracks?.exportGpx(getApplication<Application>(), id)
    }

    /** Удалить поездку. */
    suspend fun deleteTrip(id: String) = withContext(Dispatchers.IO) {
        // Returns the result of delete, or null when unbound.
        _boundService.value?.tracks?.delete(id)
    }

    /** Состояние ADAS. */
    val adasState: StateFlow<AdasState> = _boundService
        .flatMapLatest { svc -> svc?.adasState ?: flowOf(AdasState()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AdasState())

    /** Настройки ADAS. */
    val adasSettings: StateFlow<AdasSettings> = appPrefs.adas

    /**
     * null is the value both while unbound and when the service has no alert.
     */
    val visualAlert: StateFlow<VisualAlert?> = _boundService
        .flatMapLatest { svc -> svc?.visualAlert ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Состояние распознавания знаков. */
    val signState: StateFlow<SignState> = _boundService
        .flatMapLatest { svc -> svc?.adas?.signs ?: flowOf(SignState()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SignState())

    /** Состояние камер скорости. */
    val speedCamState: StateFlow<SpeedCamState> = _boundService
        .flatMapLatest { svc -> svc?.speedCams?.state ?: flowOf(SpeedCamState()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SpeedCamState())

    /** Текущие данные GPS. */
    val gps: StateFlow<GpsInfo> = _boundService
        .flatMapLatest { svc -> svc?.gps ?: flowOf(GpsInfo()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), GpsInfo())

    /** Состояние базы камер скорости. */
    val camDbState: StateFlow<CamDbState> = _boundService
        .flatMapLatest { svc -> svc?.speedCams?.dbState ?: flowOf(CamDbState()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), CamDbState())

    /** Статус спутникового сигнала. */
    val gnss: StateFlow<GnssInfo> = _boundService
        .flatMapLatest { svc -> svc?.gnss ?: flowOf(GnssInfo()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), GnssInfo())

    /** Состояние OTA-обновления. */
    val updateState: StateFlow<UpdateState> = _boundService
        .flatMapLatest { svc -> svc?.updateState ?: flowOf(UpdateState()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UpdateState())

    /** Выбранный вариант библиотеки fvsm. */
    val fvsmVariant: StateFlow<FvsmLibVariant> =
        appPrefs.fvsmVariantFlow

    /**
     * Writes straight to preferences, and fvsmVariant then emits through appPrefs.fvsmVariantFlow.
     */
    fun setFvsmVariant(variant: FvsmLibVariant) { appPrefs.fvsmVariant = variant }

    /** Изменить настройки ADAS. */
    fun updateAdas(transform: (AdasSettings) -> AdasSettings) =
        appPrefs.updateAdas(transform)

    /** Перезапустить приложение. */
    fun restartApp() = AppRestarter.restart(getApplication<Application>())

    fun bindService() {
        // Repeated calls return early. After unbindService clears the connection, binding can run
        // again.
        if (serviceConnection != null) return

        val context = getApplication<Application>()
        val intent = Intent(context, DvrForegroundService::class.java)

        // The service is started as well as bound, so unbinding alone does not end a started
        // service.
        ContextCompat.startForegroundService(context, intent)

        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // The safe cast yields null for any other binder type, which leaves every flow on
                // its defaults.
                val binder = service as? DvrForegroundService.LocalBinder
                _boundService.value = binder?.getService()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // All service-backed flows fall back to their default values.
                _boundService.value = null
            }
        }.also { conn ->
            context.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        }
    }

    fun unbindService() {
        val app = getApplication<Application>()
        serviceConnection?.let { conn ->
            runCatching { app.unbindService(conn) }
        }
        serviceConnection = null
        // Cleared here because onServiceDisconnected is not called on an explicit unbind.
        _boundService.value = null
    }

    /**
     * true between onServiceConnected and the next disconnect or unbind.
     */
    val isServiceBound: Boolean get() = _boundService.value != null

    fun retryUsbPermissions() {
        _boundService.value?.retryUsbPermissions()
    }

    /**
     * Recomputed on every read. It is 0 when unbound or when the service has no camera controller.
     */
    val cameraCount: Int get() = _boundService.value?.cameraController?.getCameras()?.size ?: 0

    fun getCamera(index: Int): MultiCameraClient.ICamera? {
        val controller = _boundService.value?.cameraController ?: return null
        // getOrNull returns null for an out-of-range index instead of throwing.
        return controller.getCameras().getOrNull(index)
    }

    fun getAllPreviewSizes(index: Int): List<PreviewSize> =
        getCamera(index)?.getAllPreviewSizes() ?: emptyList()

    fun applyResolution(index: Int, width: Int, height: Int) {
        val controller = _boundService.value?.cameraController ?: return
        val camera = getCamera(index) ?: return
        // Nothing is applied if either the controller or the camera is missing.
        controller.applyResolution(camera, width, height)
    }

    /** Выбрать режим превью. */
    fun setPreviewMode(mode: PreviewMode) { _previewMode.value = mode }

    /** Переключение превью между камерами 1 и 2 (при одной камере — всегда первая). */
    fun togglePreviewMode() {
        // With fewer than two cameras this always gives CAM1, even from BOTH. With two or more,
        // CAM1 goes to CAM2, and CAM2 or BOTH go to CAM1.
        _previewMode.value = if (cameraCount < 2) PreviewMode.CAM1
        else if (_previewMode.value == PreviewMode.CAM1) PreviewMode.CAM2 else PreviewMode.CAM1
    }

    /** Показ обеих камер сразу (нужны минимум две) или возврат к первой. */
    fun toggleBothCameras() {
        // BOTH always returns to CAM1. From CAM1 or CAM2 it becomes BOTH only with at least two
        // cameras, otherwise CAM1.
        _previewMode.value =
            if (_previewMode.value != PreviewMode.BOTH && cameraCount >= 2) PreviewMode.BOTH else PreviewMode.CAM1
    }

    fun formatStorage(onDone: (Boolean) -> Unit) {
        val svc = _boundService.value
        if (svc == null) {
            // With no service, onDone is called at once with false, before this method returns.
            onDone(false)
            return
        }
        // When and on which thread onDone runs is up to the service.
        svc.formatStorage(onDone)
    }

    override fun onCleared() {
        // Unbinds first, so the service-backed flows fall back to defaults before the scope is
        // cancelled.
        unbindService()
        super.onCleared()
    }
}
