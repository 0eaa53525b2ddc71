/*
 * Manages one dashcam session, reached either over USB through the native UVC library behind
 * UvcCamera or as a mounted storage device whose command file and video file are opened by path.
 * Scans come from the 5 s loop, from broadcasts or from the user, and all go through scanInternal
 * under a mutex. That path loads the family's library, opens the device, hooks the state and frame
 * callbacks, and then afterOpen picks a DvrProtocol and marks the session initialized;
 * disconnectInternal tears it all down and resets state. Native calls are funnelled onto one
 * single-thread dispatcher, device commands go through the transport object, and results surface
 * as a LorvivanState StateFlow plus event-text and voice-prompt flows. State frames are merged by
 * the protocol, while for FVSM families the controller itself writes fields the frames lack, such
 * as lock, mute, playback mode and play position.
 */
package com.valbenex.app.lorvivan

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.util.Log
import androidx.core.content.ContextCompat
import com.lorvivan.cameramjpeg.UvcCamera
import com.serenegiant.usb.IEventCallback
import com.serenegiant.usb.IFrameCallback
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.util.AppRestarter
import com.valbenex.app.voice.VoicePrompt
import java.io.File
import java.util.Calendar
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Construction registers both broadcast receivers at once, but nothing scans until start() is
 * called. stop() cancels the scope, so an instance cannot be restarted afterwards.
 */
class LorvivanDvrController(private val context: Context) {

    /** Транспорт команд к регистратору через нативный UVC. */
    val transport: DvrTransport = object : DvrTransport {
        // Returns -1 without touching native code when no session is initialized, or in file mode
        // when there is no positive command descriptor. USB mode passes fd 0. A native exception
        // is also reported as -1.
        override fun send(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray, length: Int): Int {
            if (!initialized) return -1
            val fd = if (fileMode) cmdFd else 0
            if (fileMode && fd <= 0) return -1
            val result = try {
                uvc.nativeSendCmd(fd, requestType, request, value, index, length, data)
            } catch (e: Throwable) {
                Log.e("ValbeNex-Dvr", "nativeSendCmd($request) упал", e)
                -1
            }
            // Во время копирования успешные команды чтения не логируем.
            if (!copying || (requestType != 194 || request != 82) && (requestType != -1 || request != 40) || result <= 0) {
                Log.i("ValbeNex-Dvr", "Команда type=$requestType req=$request value=$value index=$index len=$length -> $result")
            }
            return result
        }

        // Unlike send, this does not check initialized: in USB mode it always calls nativeGetFile
        // with fd 0, and in file mode only when cmdFd is positive. When skipped or on an
        // exception, it returns -1; otherwise it returns the native result.
        override fun readFileList(buffer: ByteArray): Int {
            var result = -1
            try {
                if (!fileMode || cmdFd > 0) {
                    result = uvc.nativeGetFile(if (fileMode) cmdFd else 0, buffer, buffer.size)
                }
            } catch (e: Throwable) {
                Log.e("ValbeNex-Dvr", "nativeGetFile упал", e)
            }
            return result
        }
    }

    /**
     * Авто-переключение варианта прошивки: включает вариант для нового формата
     * прошивки, или, уже стоя на нём, возвращается обратно на старый, после чего
     * перезапускает приложение.
     */
    private fun switchFvsmVariant(reason: String) {
        // Flips the stored preference (true becomes false, false becomes true). Either way it
        // clears fvsmAutoSwitched and calls FvsmVariantReset before restarting.
        if (AppPrefs.get(context).fvsmAltForNewerFirmware) {
            Log.w("ValbeNex-Dvr", "Поток не запущен ($reason) — пробуем вернуться на прошивку с другим размером: переключаем вариант и перезапускаемся")
            AppPrefs.get(context).fvsmAltForNewerFirmware = false // true -> false
        } else {
            Log.w("ValbeNex-Dvr", "Поток не запущен ($reason) — пробуем переключиться на прошивку с другим размером: переключаем вариант и перезапускаемся")
            AppPrefs.get(context).fvsmAltForNewerFirmware = true
        }
        AppPrefs.get(context).fvsmAutoSwitched = false
        FvsmVariantReset.reset()
        // Небольшая пауза перед перезапуском приложения.
        scope.launch {
            delay(1500)
            AppRestarter.restart(context)
        }
    }

    /** Проверка через 8 с после старта: кадры ли поехали на текущем варианте. */
    private fun checkStateAfterStart() {
        // Called only for the USB FVSM family. hasState becomes true in onStateFrame once a valid
        // frame is merged, so no frame within 8 s triggers a variant switch and restart, while a
        // disconnect in the meantime skips the check.
        scope.launch {
            delay(8_000)
            if (!initialized) return@launch
            if (_state.value.hasState) {
                AppPrefs.get(context).fvsmAutoSwitched = false
            } else {
                switchFvsmVariant("нет ответа от регистратора")
            }
        }
    }

    /**
     * Watchdog для файлового режима: если через 8 с кадры состояния не пришли —
     * отключаемся и сканируем заново. Не больше 3 попыток подряд; [fileRetries]
     * сбрасывается по приходу состояния.
     */
    private fun fileModeWatchdog() {
        // Each file-mode connect calls this again, so the chain of reconnects continues until
        // fileRetries reaches 3. After that the session stays open without frames and no further
        // retry is made. A success resets the counter.
        scope.launch {
            delay(8_000)
            if (!initialized || !fileMode) return@launch
            if (_state.value.hasState) {
                fileRetries = 0
                return@launch
            }
            if (fileRetries >= 3) return@launch
            fileRetries++
            Log.w("ValbeNex-Dvr", "Файловый режим: нет кадров состояния — переподключение №$fileRetries")
            // scanInternal holds scanLock and returns early once initialized, so a concurrent scan
            // from the 5 s loop cannot open a second session.
            disconnectInternal()
            delay(1500)
            scanInternal(false)
        }
    }

    /** Раз в 30 минут синхронизируем время регистратора, пока подключены. */
    private fun periodicTimeSync() {
        // This loop has no exit; only cancelling scope ends it. Passing true keeps the sync
        // silent.
        scope.launch {
            while (true) {
                delay(1_800_000)
                if (initialized) syncTimeInternal(true)
            }
        }
    }

    /** Раз в 15 с пишем в лог счётчики потока, если они изменились. */
    private fun streamStatsLogger() {
        // The loop checks initialized only after each 15 s delay. A line is logged only when the
        // text differs from the previous round.
        scope.launch {
            var last = ""
            while (initialized) {
                delay(15_000)
                val stats = "H.264=$h264Frames звук=$audioFrames YUV=$framesReceived последний=$lastFrameBytes"
                if (stats != last) {
                    Log.i("ValbeNex-Dvr", "Поток от регистратора: $stats")
                }
                last = stats
            }
        }
    }

    /**
     * Фоновый цикл раз в 5 с: если не подключены — сканируем; в файловом режиме
     * проверяем, что файл регистратора ещё существует, иначе отключаемся.
     */
    fun start() {
        // The first scan happens 5 s after start, not at once. In file mode the only liveness
        // check here is whether the video file path still exists.
        periodicTimeSync()
        scope.launch {
            while (true) {
                delay(5_000)
                if (!initialized) {
                    scanInternal(false)
                } else if (fileMode) {
                    val path = fileVideoPath
                    if (path == null || !File(path).exists()) {
                        Log.i("ValbeNex-Dvr", "Файл регистратора пропал — отключаемся")
                        disconnectInternal()
                    }
                }
            }
        }
    }

    /** Отключаемся, отменяем корутины и закрываем нативный диспетчер. */
    fun stop() {
        // Cancelling scope from inside its own coroutine does not stop the following
        // non-suspending line, so the dispatcher is still closed.
        scope.launch {
            disconnectInternal()
            runCatching { context.unregisterReceiver(usbReceiver); context.unregisterReceiver(mediaReceiver) }
            scope.cancel()
            nativeDispatcher.close()
        }
    }

    /**
     * User-triggered variant: unlike the periodic sync, it reports success or failure through
     * events.
     */
    fun syncTime() {
        scope.launch {
            syncTimeInternal(false)
        }
    }

    /** Приёмник потока регистратора: H.264 и AAC (ADTS) в файловом режиме. */
    interface StreamListener {
        /**
         * Called from frameCallback once DvrStreamDecoder classifies a frame as H.264 or ADTS.
         */
        fun onVideo(frame: ByteArray)
        fun onAudio(frame: ByteArray)
    }

    /**
     * SupervisorJob keeps one failing child, such as a scan that throws, from cancelling the
     * background loops.
     */
    val scope = CoroutineScope(SupervisorJob())
    /** Все нативные вызовы идут через один поток. */
    val nativeDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Writers use update{} so merges from native state frames and local FVSM writes compose
     * atomically.
     */
    val _state = MutableStateFlow(LorvivanState())
    val state: StateFlow<LorvivanState> = _state.asStateFlow()
    /**
     * tryEmit never suspends. With no subscriber an event is simply discarded, and with 16 unread
     * events queued a new one is dropped.
     */
    val _events = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val events: Flow<String> = _events.asSharedFlow()
    val _voice = MutableSharedFlow<VoicePrompt>(extraBufferCapacity = 16)
    val voice: Flow<VoicePrompt> = _voice.asSharedFlow()

    /**
     * Set true in afterOpen and cleared first in disconnectInternal. The transport, the loops and
     * ready() all gate on it.
     */
    @Volatile var initialized = false
    @Volatile var fileMode = false
    /**
     * 0 means no command file. The transport treats any value at or below 0 as absent in file
     * mode.
     */
    @Volatile var cmdFd = 0
    @Volatile var fileVideoPath: String? = null
    @Volatile var fileUsbDeviceName: String? = null
    @Volatile var device: UsbDevice? = null
    /**
     * Only influences transport logging.
     */
    @Volatile var copying = false
    @Volatile var protocol: DvrProtocol? = null
    /**
     * Consecutive file-mode reconnect attempts; capped at 3 by the watchdog and reset to 0 when
     * state frames arrive.
     */
    var fileRetries = 0
    /**
     * Incremented in frameCallback, reset in afterOpen and read by streamStatsLogger.
     */
    @Volatile var h264Frames = 0L
    @Volatile var audioFrames = 0L
    @Volatile var framesReceived = 0L
    @Volatile var lastFrameBytes = 0

    /**
     * Fetches the UvcCamera singleton on every access rather than holding a reference.
     */
    val uvc: UvcCamera get() = UvcCamera.getInstance()

    private var connection: UsbDeviceConnection? = null
    private var cmdFile: ParcelFileDescriptor? = null
    /**
     * Non-zero native handle from nativeInitEndPointCamera; 0 means none. It is passed to
     * nativeClose on teardown.
     */
    private var handle = 0L
    /**
     * deviceName of the device the permission dialog was already shown for. disconnectInternal
     * clears it, so a later session may ask again.
     */
    private var permissionAsked: String? = null
    private val scanLock = Mutex()
    // Регистратор не сообщает вертикальный бит: помним последний подтверждённый.
    @Volatile private var flipBit = false
    @Volatile private var streamListener: StreamListener? = null
    @Volatile private var frameListener: ((ByteArray) -> Unit)? = null

    /**
     * Both receivers get the controller itself.
     */
    private val usbReceiver = LorvivanUsbReceiver(this)
    private val mediaReceiver = MediaReceiver(this)

    init {
        // The permission PendingIntent targets this package and attach/detach are system
        // broadcasts, so the receiver can stay non-exported.
        ContextCompat.registerReceiver(
            context, usbReceiver,
            IntentFilter().apply {
                addAction(ACTION_PERMISSION)
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // The media intents carry a file: URI, so without addDataScheme("file") this filter would
        // match none of them.
        ContextCompat.registerReceiver(
            context, mediaReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                addAction(Intent.ACTION_MEDIA_EJECT)
                addAction(Intent.ACTION_MEDIA_REMOVED)
                addDataScheme("file")
            },
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /**
     * Routes native state frames into onStateFrame.
     */
    private val stateCallback = IFrameCallback { frame -> onStateFrame(frame) }

    /**
     * Checks H.264 first, then ADTS. Anything else counts as a raw frame: its size is recorded and
     * it goes to frameListener.
     */
    private val frameCallback = IFrameCallback { f ->
        when {
            DvrStreamDecoder.isH264(f) -> { h264Frames++; streamListener?.onVideo(f) }
            DvrStreamDecoder.isAdts(f) -> { audioFrames++; streamListener?.onAudio(f) }
            else -> {
                framesReceived++
                lastFrameBytes = f.size
                frameListener?.invoke(f)
            }
        }
    }

    /** Кадр состояния: применяется протоколом, общие поля приводятся к семейству. */
    private fun onStateFrame(frame: ByteArray) {
        // A frame is dropped when no protocol is set or the protocol rejects it, and a null from
        // applyState keeps the previous state.
        val p = protocol ?: return
        if (!p.isValidState(frame)) return
        // playState copies curStatus unless the family is FVSM and playbackMode is off. For
        // example, an FVSM frame outside playback leaves the controller's playState untouched.
        _state.update { prev ->
            val s = p.applyState(frame, prev) ?: return@update prev
            // V1 сообщает воспроизведение в curStatus; у FVSM в режиме просмотра его ведёт контроллер.
            s.copy(hasState = true, playState = if (s.family?.isFvsm != true || s.playbackMode) s.curStatus else s.playState)
        }
    }

    /**
     * API 33 added the typed getParcelableExtra; older releases use the deprecated untyped one.
     */
    fun usbDevice(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)

    /**
     * Fire-and-forget; ScanTask runs on scope.
     */
    fun scan() {
        scope.launch { ScanTask(this@LorvivanDvrController).run() }
    }

    /** Поиск регистратора и подключение: по USB (VID:PID семейства) или через накопитель. */
    suspend fun scanInternal(userInitiated: Boolean = true): Unit = scanLock.withLock {
        // Цикл раз в 5 с и широковещательные события могут сканировать одновременно.
        if (initialized) return
        // A USB match wins; the storage-device path is tried only when no USB device is found.
        // Returning inside withLock releases the lock.
        val found = DvrLibrary.findDevice(context)
        if (found == null) {
            val file = FileDvrLocator.find()
            // With neither a device nor a file, the state reports NOT_FOUND with an empty message.
            if (file != null) connectFile(file) else _state.update { it.copy(connection = LorvivanConnection.NOT_FOUND, message = "") }
            return
        }
        val (d, family) = found
        val um = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Background scans never open the dialog; they only report NO_PERMISSION. For example, a
        // user scan on device A asks once, and a second user scan on A stays silent until a
        // disconnect clears permissionAsked.
        if (!um.hasPermission(d)) {
            // Запрос один раз на устройство: отказ не должен снова открывать системный диалог.
            if (userInitiated && permissionAsked != d.deviceName) {
                permissionAsked = d.deviceName
                // FLAG_MUTABLE lets the system add the device and grant extras to the intent.
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and setPackage
                // keeps the broadcast in this app.
                val pi = PendingIntent.getBroadcast(
                    context, 0, Intent(ACTION_PERMISSION).setPackage(context.packageName),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // Exceptions from the request are swallowed; the NO_PERMISSION state below is
                // still reported.
                runCatching { um.requestPermission(d, pi) }
            }
            _state.update { it.copy(connection = LorvivanConnection.NO_PERMISSION, message = "Нет доступа к регистратору") }
            return
        }
        // loadLibrary has already written ERROR or RESTART_REQUIRED into state.
        if (!loadLibrary(family)) return
        _state.update { it.copy(connection = LorvivanConnection.CONNECTING, message = "Подключение…", family = family) }
        val conn = um.openDevice(d)
        if (conn == null) {
            _state.update { it.copy(connection = LorvivanConnection.ERROR, message = "Не удалось открыть устройство") }
            return
        }
        val fd = conn.fileDescriptor
        // On the native thread the state and event callbacks are registered before preview starts.
        // Every device event launches an EventCallbackRescan.
        val h = withContext(nativeDispatcher) {
            val h = uvc.nativeInitEndPointCamera(fd)
            if (h != 0L) {
                uvc.nativeStateFrameCallback(stateCallback)
                uvc.nativeEventCallback(IEventCallback { type ->
                    Log.i("ValbeNex-Dvr", "Событие от регистратора: $type")
                    scope.launch { EventCallbackRescan(this@LorvivanDvrController).run() }
                })
                uvc.initUvcCamera("MJPEG")
                uvc.nativeSetMainRuning(true)
                uvc.startPreview(fd)
            }
            h
        }
        // Handle 0 means native init failed. The connection is not yet stored in a field, so it
        // must be closed here.
        if (h == 0L) {
            conn.close()
            _state.update { it.copy(connection = LorvivanConnection.ERROR, message = "Регистратор не отвечает") }
            return
        }
        // Fields are stored only after success, so disconnectInternal closes only a fully opened
        // connection.
        connection = conn
        handle = h
        device = d
        // The key is vendor and product as 4-digit lowercase hex, e.g. 4660 and 22136 give
        // "1234:5678".
        afterOpen(family, "%04x:%04x".format(d.vendorId, d.productId))
        // FVSM_FILE uses the watchdog instead; other USB families get no start check.
        if (family == DvrFamily.FVSM) checkStateAfterStart()
    }

    /** Другая уже загруженная библиотека — нужен перезапуск приложения. */
    private fun loadLibrary(family: DvrFamily): Boolean {
        // An exception maps to ERROR, while a false result means RESTART_REQUIRED; callers see
        // false in both cases.
        val ok = try {
            DvrLibrary.ensureLoaded(context, family)
        } catch (e: Throwable) {
            Log.e("ValbeNex-Dvr", "Библиотека регистратора не загрузилась", e)
            _state.update { it.copy(connection = LorvivanConnection.ERROR, message = "Библиотека регистратора недоступна") }
            return false
        }
        if (!ok) {
            _state.update {
                it.copy(connection = LorvivanConnection.RESTART_REQUIRED, family = family, message = "Для этого регистратора нужен перезапуск приложения")
            }
        }
        return ok
    }

    /** FVSM_FILE: регистратор виден как накопитель; команды идут через файл команд. */
    private suspend fun connectFile(found: FileDvrLocator.Found) {
        // The command file is opened before native init. If either step fails, any opened
        // descriptor is closed and the state becomes ERROR.
        if (!loadLibrary(DvrFamily.FVSM_FILE)) return
        _state.update { it.copy(connection = LorvivanConnection.CONNECTING, message = "Подключение…", family = DvrFamily.FVSM_FILE) }
        val pfd = runCatching { ParcelFileDescriptor.open(File(found.cmdPath), ParcelFileDescriptor.MODE_READ_WRITE) }.getOrNull()
        val res = withContext(nativeDispatcher) {
            uvc.nativeStateFrameCallback(stateCallback)
            uvc.initUvcFile(found.videoPath)
        }
        if (pfd == null || res < 0) {
            pfd?.close()
            _state.update { it.copy(connection = LorvivanConnection.ERROR, message = "Не удалось открыть файл регистратора") }
            return
        }
        cmdFile = pfd
        cmdFd = pfd.fd
        fileMode = true
        fileVideoPath = found.videoPath
        val um = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Picks the first attached USB device that has any mass-storage interface, or null if none
        // does.
        fileUsbDeviceName = um.deviceList.values.firstOrNull { d ->
            (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_MASS_STORAGE }
        }?.deviceName
        // The file-mode key is "file:" plus the marker's packageName.
        afterOpen(DvrFamily.FVSM_FILE, "file:${found.marker.packageName}")
        fileModeWatchdog()
    }

    /** Общая часть подключения: протокол, afterConnect, готовность команд, время. */
    private suspend fun afterOpen(family: DvrFamily, key: String) {
        // initialized is set before afterConnect because transport.send returns -1 while it is
        // false. commandsReady is set only afterwards, so ready() returns null until afterConnect
        // has finished.
        val p = DvrProtocol.forFamily(family)
        protocol = p
        initialized = true
        h264Frames = 0; audioFrames = 0; framesReceived = 0; lastFrameBytes = 0
        withContext(nativeDispatcher) {
            // afterConnect sees a snapshot of state, and only the fields listed below are copied
            // from its result.
            val s = p.afterConnect(transport, _state.value)
            // Кадры состояния, пришедшие во время afterConnect, сохраняются: берём только его поля.
            _state.update {
                it.copy(
                    connection = LorvivanConnection.CONNECTED, message = "", family = family, deviceKey = key, commandsReady = true,
                    firmware = s.firmware, dualCamera = s.dualCamera, channelCount = s.channelCount, videoDuration = s.videoDuration,
                )
            }
            // Listeners set before connecting get their callbacks installed now. ADAS upload
            // follows whether a frameListener is present.
            if (streamListener != null || frameListener != null) installFrameCallback()
            setUploadAdas(frameListener != null)
        }
        Log.i("ValbeNex-Dvr", "Регистратор подключён: ${family.name} $key")
        _events.tryEmit("Регистратор подключён")
        _voice.tryEmit(VoicePrompt.DVR_CONNECTED)
        // Runs after commandsReady is set, so ready() succeeds; the periodic flag keeps it silent.
        // Each session starts its own stats logger.
        syncTimeInternal(true)
        streamStatsLogger()
    }

    /** Закрывает сессию: превью, колбэки, дескрипторы; состояние — «не найден». */
    suspend fun disconnectInternal() {
        // Clearing initialized first stops the transport and loops from issuing commands during
        // teardown. The connection and handle are captured before the fields are cleared so that
        // native close still gets them.
        val was = initialized
        initialized = false
        val conn = connection
        val h = handle
        connection = null
        handle = 0L
        if (was) {
            // This block reads fileMode before it is reset below, so the order matters.
            // runCatching keeps a native failure from skipping the Java-side cleanup.
            withContext(nativeDispatcher) {
                runCatching {
                    uvc.nativeSetMainRuning(false)
                    uvc.nativeStateFrameCallback(null)
                    uvc.setFrameCallback(null)
                    if (!fileMode) {
                        val fd = conn?.fileDescriptor ?: 0
                        uvc.stopPreview(fd)
                        uvc.releaseUvcCamera(fd)
                        uvc.nativeClose(h, fd)
                    }
                }
            }
        }
        // Java resources are released even if no session had been initialized. The state resets to
        // a fresh LorvivanState, which clears hasState and commandsReady.
        conn?.close()
        cmdFile?.close()
        cmdFile = null
        cmdFd = 0
        fileMode = false
        fileVideoPath = null
        fileUsbDeviceName = null
        device = null
        protocol = null
        permissionAsked = null
        _state.value = LorvivanState()
        if (was) {
            Log.i("ValbeNex-Dvr", "Регистратор отключён")
            _events.tryEmit("Регистратор отключён")
            _voice.tryEmit(VoicePrompt.DVR_DISCONNECTED)
        }
    }

    /**
     * Without a ready protocol it returns silently, even for the user-triggered call. The device
     * gets the current local time from Calendar.getInstance().
     */
    suspend fun syncTimeInternal(periodic: Boolean) {
        val p = ready() ?: return
        val ok = withContext(nativeDispatcher) { p.syncTime(transport, Calendar.getInstance()) }
        if (!periodic) _events.tryEmit(if (ok) "Время регистратора синхронизировано" else "Не удалось синхронизировать время")
    }

    /** Протокол, если сессия открыта и команды можно слать. */
    fun ready(): DvrProtocol? = protocol?.takeIf { initialized && _state.value.commandsReady }

    /**
     * Runs the command on the native thread through ExecAction with its success text, voice prompt
     * and failure text.
     */
    private fun exec(action: (DvrProtocol) -> Boolean, ok: String?, prompt: VoicePrompt?, fail: String) {
        scope.launch(nativeDispatcher) { ExecAction(this@LorvivanDvrController, action, ok, prompt, fail).run() }
    }

    /** FVSM не сообщает lock/mute в кадре состояния: после успешной команды пишем сами. */
    private fun fvsmKeep(p: DvrProtocol, ok: Boolean, change: (LorvivanState) -> LorvivanState): Boolean {
        // Writes only on success and only for FVSM families. For example, a successful FVSM
        // setLocked(true) sets isProtect to true.
        if (ok && p.family.isFvsm) _state.update(change)
        return ok
    }

    fun toggleRecording() {
        // The target comes from state at call time: recording false sends true and uses REC_ON.
        val on = !state.value.recording
        exec({ it.setRecording(transport, on) }, if (on) "Запись включена" else "Запись остановлена",
            if (on) VoicePrompt.REC_ON else VoicePrompt.REC_OFF, "Не удалось переключить запись")
    }

    fun toggleLock() {
        val on = !state.value.locked
        // For FVSM, success is mirrored into isProtect by fvsmKeep.
        exec({ p -> fvsmKeep(p, p.setLocked(transport, on)) { it.copy(isProtect = on) } },
            if (on) "Ролик защищён" else "Защита снята", if (on) VoicePrompt.LOCKED else VoicePrompt.UNLOCKED,
            "Не удалось переключить защиту")
    }

    fun toggleMic() {
        val muted = !state.value.micMuted
        // For FVSM, success is mirrored into isAutoMute.
        exec({ p -> fvsmKeep(p, p.setMuted(transport, muted)) { it.copy(isAutoMute = muted) } },
            if (muted) "Микрофон выключен" else "Микрофон включён", if (muted) VoicePrompt.MIC_OFF else VoicePrompt.MIC_ON,
            "Не удалось переключить микрофон")
    }

    fun toggleWatermark() {
        // No voice prompt is given for either outcome.
        val on = !state.value.isWaterMark
        exec({ it.setWatermark(transport, on) }, if (on) "Водяной знак включён" else "Водяной знак выключен", null,
            "Регистратор не поддерживает водяной знак")
    }

    fun takePhoto() {
        // The card check applies only once state is known. Before the first frame, the photo
        // command is sent anyway.
        if (state.value.hasState && !state.value.sdCard) {
            _events.tryEmit("Нет карты памяти")
            _voice.tryEmit(VoicePrompt.NO_CARD)
            return
        }
        exec({ it.takePhoto(transport) }, "Снимок сделан", VoicePrompt.PHOTO, "Не удалось сделать снимок")
    }

    /** Форматирование карты; успех — когда регистратор снова сообщает о карте. */
    fun formatCard() {
        // A failed format command reports at once. Otherwise it waits up to 30 s in
        // FormatCardBack, and a timeout yields null and the "did not return" text.
        scope.launch(nativeDispatcher) {
            val p = ready() ?: return@launch
            if (!p.formatCard(transport)) {
                _events.tryEmit("Не удалось отформатировать карту")
                return@launch
            }
            val back = withTimeoutOrNull(30_000) { FormatCardBack(this@LorvivanDvrController).run() }
            _events.tryEmit(if (back != null) "Карта отформатирована" else "Карта не вернулась после форматирования")
        }
    }

    fun setVideoDuration(minutes: Int) {
        scope.launch(nativeDispatcher) {
            val p = ready() ?: return@launch
            // A positive read-back wins over the request. For example, setting 3 with a read-back
            // of 0 stores 3, and with 5 stores 5. The event always names the requested minutes.
            if (!p.setVideoDuration(transport, minutes)) {
                _events.tryEmit("Не удалось изменить длину ролика")
                return@launch
            }
            // V1 не сообщает длину в кадре состояния: читаем обратно.
            val read = p.readVideoDuration(transport)
            _state.update { it.copy(videoDuration = if (read > 0) read else minutes) }
            _events.tryEmit("Длина ролика: $minutes мин")
        }
    }

    /** Следующий канал превью: 1 → 2 → обе (если две камеры) → 1. */
    fun switchCamera() {
        scope.launch(nativeDispatcher) {
            val p = ready() ?: return@launch
            val s = state.value
            // Channel cycle traced: dualPreview goes to 1, channel 1 goes to 2, and any other
            // channel goes to 3 with dual cameras or to 1 without. The controller writes no state
            // afterwards; the next call relies on reported state.
            val next = when {
                s.dualPreview -> 1
                s.previewChannel == 1 -> 2
                s.dualCamera -> 3
                else -> 1
            }
            if (!p.setPreviewChannel(transport, next)) _events.tryEmit("Камера не переключилась")
        }
    }

    /**
     * Without a protocol: durations 1, 2 and 3; no watermark or seek; copy needs a positive
     * readChunkSize.
     */
    fun videoDurations(): List<Int> = protocol?.videoDurations ?: listOf(1, 2, 3)
    fun supportsWatermark(): Boolean = protocol?.supportsWatermark == true
    fun supportsSeek(): Boolean = protocol?.supportsSeek == true
    fun supportsCopy(): Boolean = (protocol?.readChunkSize ?: 0) > 0

    /**
     * Empty until a protocol is set.
     */
    fun resolutions(): List<Pair<Int, String>> = protocol?.resolutions() ?: emptyList()

    /** Разрешение меняется при остановленной записи; запись затем включается снова. */
    fun setResolution(code: Int) {
        scope.launch(nativeDispatcher) {
            val p = ready() ?: return@launch
            // While recording, it stops first and waits up to 5 s, ignoring a timeout. Recording
            // is restarted whether or not setResolution succeeded, and the event reflects only
            // setResolution.
            val wasRecording = state.value.recording
            if (wasRecording) {
                p.setRecording(transport, false)
                withTimeoutOrNull(5_000) { SetResolutionWait(this@LorvivanDvrController).run() }
            }
            val ok = p.setResolution(transport, code)
            if (wasRecording) p.setRecording(transport, true)
            _events.tryEmit(if (ok) "Разрешение изменено" else "Не удалось изменить разрешение")
        }
    }

    /**
     * Delegates to ApplyHwOrientation with this controller.
     */
    suspend fun applyHwOrientation(channel: Int, mirror: Boolean, flip: Boolean, announce: Boolean = true): Boolean? =
        ApplyHwOrientation(this, channel, mirror, flip, announce).run()

    suspend fun setHwBit(p: DvrProtocol, horizontal: Boolean, on: Boolean): Boolean {
        // The bit is sent as 1 or 0. flipBit is stored once the command is accepted, before
        // confirmation, so it stays set even if the 3 s wait times out, in which case the result
        // is false.
        if (!withContext(nativeDispatcher) { p.sendOrientation(transport, horizontal, if (on) 1 else 0) }) return false
        if (!horizontal) flipBit = on
        return withTimeoutOrNull(3_000) { SetHwBitWait(this@LorvivanDvrController, on, horizontal).run() } != null
    }

    /**
     * The horizontal bit comes from the reported mirrorActive, the vertical one from the
     * remembered flipBit.
     */
    fun actualHwBit(horizontal: Boolean, s: LorvivanState): Boolean = if (horizontal) s.mirrorActive else flipBit

    fun setStreamListener(l: StreamListener?) {
        // The listener is stored before SetStreamListenerTask runs, so the task sees the new
        // value.
        streamListener = l
        SetStreamListenerTask(this).run()
    }

    fun clearStreamListener(l: StreamListener) {
        // The identity check keeps an old listener from clearing a newer one.
        if (streamListener === l) streamListener = null
    }

    fun setFrameListener(l: ((ByteArray) -> Unit)?) {
        // Stored before SetFrameListenerTask runs.
        frameListener = l
        SetFrameListenerTask(l, this).run()
    }

    /**
     * The same callback serves normal and ADAS frames; ADAS is hooked only when a frameListener
     * exists. Native exceptions are swallowed.
     */
    fun installFrameCallback() {
        if (!initialized) return
        runCatching {
            uvc.setFrameCallback(frameCallback)
            if (frameListener != null) {
                uvc.setAdasFrameCallback(frameCallback)
                setUploadAdas(true)
            }
        }
    }

    fun setUploadAdas(on: Boolean) {
        // Sent only during a session; exceptions are swallowed.
        if (initialized) runCatching { uvc.SetUploadAdasDataStatus(on) }
    }

    fun notify(message: String) {
        // Lets collaborators post event text through the same flow.
        _events.tryEmit(message)
    }

    // --- просмотр записей ---

    suspend fun enterPlayback(): Boolean {
        // fileCount is set to -1 before switching. If the mode command fails, it returns false and
        // fileCount stays -1.
        val p = ready() ?: return false
        _state.update { it.copy(fileCount = -1) }
        if (!withContext(nativeDispatcher) { p.setPlaybackMode(transport, true) }) return false
        // FVSM не сообщает режим в кадре состояния.
        if (p.family.isFvsm) _state.update { it.copy(playbackMode = true) }
        // Both waits are capped at 5 s. LORVIVAN_V1 must also see its file list arrive before
        // entering counts as successful.
        if (withTimeoutOrNull(5_000) { EnterPlaybackAwaitOk(this@LorvivanDvrController).run() } == null) return false
        if (p.family == DvrFamily.LORVIVAN_V1) {
            return withTimeoutOrNull(5_000) { EnterPlaybackAwaitFiles(this@LorvivanDvrController).run() } != null
        }
        return true
    }

    suspend fun listFiles(type: DvrFileType): List<DvrFile> {
        val p = ready() ?: return emptyList()
        // The protocol gets the current state snapshot along with the request.
        return withContext(nativeDispatcher) { p.listFiles(transport, type, state.value) }
    }

    suspend fun play(file: DvrFile): Boolean {
        val p = ready() ?: return false
        return withContext(nativeDispatcher) {
            // For FVSM, success sets PLAYING at position 0. Total length comes from fileDuration
            // when positive, otherwise from file.durationSec.
            val ok = p.play(transport, file)
            if (ok && p.family.isFvsm) {
                val total = p.fileDuration(transport, file).takeIf { it > 0 } ?: file.durationSec
                _state.update { it.copy(curStatus = PlayState.PLAYING, playState = PlayState.PLAYING, current = 0, totalSeconds = total) }
            }
            ok
        }
    }

    /** Команда воспроизведения; для FVSM состояние и позицию ведёт контроллер. */
    private fun playCmd(st: PlayState?, pos: Int? = null, cmd: (DvrProtocol) -> Boolean) {
        // A null status or position keeps the current value. For example, seekTo(42) sets current
        // to 42 with status unchanged, and stopPlay sets STOPPED at 0. Non-FVSM families write
        // nothing and rely on frames.
        scope.launch(nativeDispatcher) {
            val p = ready() ?: return@launch
            if (cmd(p) && p.family.isFvsm) {
                _state.update { it.copy(curStatus = st ?: it.curStatus, playState = st ?: it.playState, current = pos ?: it.current) }
            }
        }
    }

    fun pausePlay() = playCmd(PlayState.PAUSED) { it.pause(transport) }
    fun resumePlay() = playCmd(PlayState.PLAYING) { it.resume(transport) }
    fun stopPlay() = playCmd(PlayState.STOPPED, 0) { it.stopPlay(transport) }
    fun seekTo(seconds: Int) = playCmd(null, seconds) { it.seek(transport, seconds) }
    fun stepPlay(forward: Boolean) = playCmd(null) { it.step(transport, forward) }

    /**
     * Results of both commands are ignored. FVSM state is reset locally, and the 5 s idle wait may
     * time out without effect.
     */
    suspend fun exitPlayback() {
        val p = ready() ?: return
        withContext(nativeDispatcher) {
            p.stopPlay(transport)
            p.setPlaybackMode(transport, false)
        }
        if (p.family.isFvsm) {
            _state.update { it.copy(playbackMode = false, curStatus = PlayState.STOPPED, playState = PlayState.STOPPED, current = 0) }
        }
        withTimeoutOrNull(5_000) { ExitPlaybackAwaitIdle(this@LorvivanDvrController).run() }
    }

    /** Копирует файл регистратора в [dir]: сначала во временный файл, затем переименование. */
    suspend fun copyFile(file: DvrFile, dir: File, progress: (done: Long, total: Long) -> Unit): CopyResult {
        // An existing target returns Exists without contacting the device. openRead yields the
        // byte size, and a value of 0 or less fails.
        val p = ready() ?: return CopyResult.Failed("Регистратор не подключён")
        val target = File(dir, file.name)
        if (target.exists()) return CopyResult.Exists(target)
        return withContext(nativeDispatcher) {
            val total = p.openRead(transport, file)
            if (total <= 0) return@withContext CopyResult.Failed("Файл не открылся на регистраторе")
            // If StatFs throws, free space counts as 0, so the result is NoSpace and the read is
            // closed.
            val free = runCatching { StatFs(dir.path).availableBytes }.getOrDefault(0L)
            if (free < total) {
                p.closeRead(transport)
                return@withContext CopyResult.NoSpace(total, free)
            }
            // Writing to the .part file keeps a half-copied file from carrying the final name.
            val part = File(dir, file.name + ".part")
            copying = true
            try {
                var done = 0L
                var index = 0
                part.outputStream().use { out ->
                    while (done < total) {
                        // Chunks are the protocol size capped by the remainder. For example, chunk
                        // 65536 and total 150000 read 65536, 65536 and 18928 bytes at indices 0, 1
                        // and 2.
                        val size = minOf(p.readChunkSize.toLong(), total - done).toInt()
                        val chunk = p.readChunk(transport, index++, size)
                            ?: return@withContext CopyResult.Failed("Ошибка чтения на $done из $total байт")
                        out.write(chunk, 0, size)
                        done += size
                        progress(done, total)
                    }
                }
                // After a successful rename the .part file no longer exists, so the delete in
                // finally only removes leftovers from failures.
                if (part.renameTo(target)) CopyResult.Ok(target) else CopyResult.Failed("Не удалось сохранить файл")
            } catch (e: Exception) {
                CopyResult.Failed(e.message ?: e.toString())
            } finally {
                // Runs on every exit: copying stops suppressing logs, the device read is closed
                // and any partial file is deleted.
                copying = false
                p.closeRead(transport)
                part.delete()
            }
        }
    }

    companion object {
        /**
         * Used both in the receiver filter and in the permission PendingIntent, so the two must
         * match.
         */
        const val ACTION_PERMISSION = "com.valbenex.app.DVR_USB_PERMISSION"
    }
}
