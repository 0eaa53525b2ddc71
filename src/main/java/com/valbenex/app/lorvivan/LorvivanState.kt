package com.valbenex.app.lorvivan

/**
 * Состояние регистратора. Сырые поля пишут протоколы (V1 и FVSM — каждый свои), общие поля
 * для UI и сервиса собираются из них по семейству; подключение и готовность ведёт контроллер.
 */
data class LorvivanState(
    val connection: LorvivanConnection = LorvivanConnection.NOT_FOUND,
    val message: String = "",
    val family: DvrFamily? = null,
    val deviceKey: String = "",       // "vid:pid", "" без подключения
    val hasState: Boolean = false,    // пришёл первый валидный кадр состояния
    val commandsReady: Boolean = false,
    // --- V1 ---
    val powerOn: Boolean = false,
    val isRecording: Boolean = false,
    val isProtect: Boolean = false,
    val isAutoMute: Boolean = false,
    val isWaterMark: Boolean = false,
    val cardInstalled: Boolean = false,
    val playbackMode: Boolean = false,
    val curStatus: PlayState = PlayState.STOPPED,
    val current: Int = 0,             // позиция воспроизведения, с
    val totalSeconds: Int = 0,        // длина проигрываемого файла, с
    val firmware: String = "",
    val fileCount: Int = -1,          // < 0 — список ещё не получен
    val dualCamera: Boolean = false,
    val channelCount: Int = 1,
    val videoDuration: Int = -1,      // мин, -1 — неизвестно
    // --- FVSM ---
    val recordingOn: Boolean = false,
    val settingsReceived: Boolean = false,
    val masterOn: Boolean = false,
    val gpsLogOn: Boolean = false,
    val accelOn: Boolean = false,
    val col0Only: Boolean = false,
    val col0Rear: Boolean = false,
    val mirrorActive: Boolean = false,
    val videoDurationMin: Int = -1,
    val resolution: Int = -1,
    val previewChannel: Int = 1,      // 1 — передняя камера
    val dualPreview: Boolean = false,
    val freeSpacePct: Int = -1,
    val playState: PlayState = PlayState.STOPPED,
) {
    // With no family, for example before a device is found, every derived field reads the V1
    // fields.
    private val fvsm: Boolean get() = family?.isFvsm == true

    val isConnected: Boolean get() = connection == LorvivanConnection.CONNECTED
    // Only recording and sdCard switch by family. locked and micMuted always read V1 fields, and
    // dualView always reads the FVSM field.
    val recording: Boolean get() = if (fvsm) recordingOn else isRecording
    val locked: Boolean get() = isProtect
    val micMuted: Boolean get() = isAutoMute
    // FVSM не сообщает о карте: считаем её вставленной.
    val sdCard: Boolean get() = fvsm || cardInstalled
    val dualView: Boolean get() = dualPreview
    /** Отзеркаливание на регистраторе; null — регистратор его не сообщал. */
    val dvrMirror: Boolean? get() = if (settingsReceived) mirrorActive else null
    // Both values are V1 playback fields, in seconds.
    val playPositionSec: Int get() = current
    val playTotalSec: Int get() = totalSeconds
}
