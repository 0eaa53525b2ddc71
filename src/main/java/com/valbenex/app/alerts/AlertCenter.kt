package com.valbenex.app.alerts

import android.os.SystemClock
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.data.SoundMode
import com.valbenex.app.voice.VoicePlayer
import com.valbenex.app.voice.VoicePrompt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Единая точка предупреждений: по настройкам пользователя показывает знак на экране
 * и озвучивает его голосом или сигналом. Вызывается с разных рабочих потоков.
 */
class AlertCenter(private val prefs: AppPrefs, private val voice: VoicePlayer) {
    private val _visual = MutableStateFlow<VisualAlert?>(null)
    val visual: StateFlow<VisualAlert?> = _visual.asStateFlow()

    /**
     * seq grows with every shown alert, so a repeat of an identical alert is still a new StateFlow
     * value. StateFlow skips equal values.
     */
    private var seq = 0L
    private var holdUntilMs = 0L
    private var lastSoundMs = 0L

    /**
     * [prompt] null means the kind's own clip; [value] is the number shown with the alert.
     * For [holdMs] ms no other alert replaces this one on screen (its sound still plays).
     */
    @Synchronized
    fun raise(
        kind: AlertKind,
        prompt: VoicePrompt? = null,
        value: Int? = null,
        durationMs: Long,
        holdMs: Long = 0L,
    ) {
        val s = prefs.adas.value
        val now = SystemClock.elapsedRealtime()
        // During a hold the new visual is dropped, not queued. holdMs 0 sets holdUntilMs to now,
        // so the next alert shows.
        if (s.visual && now >= holdUntilMs) {
            _visual.value = VisualAlert(kind, value, now + durationMs, ++seq)
            holdUntilMs = now + holdMs
        }
        when (s.soundMode) {
            // A kind with no clip of its own, raised without a prompt, stays silent in voice mode.
            SoundMode.VOICE -> (prompt ?: kind.prompt)?.let { voice.play(it) }
            SoundMode.BEEP -> voice.play(kind.beep)
            SoundMode.OFF -> Unit
        }
    }

    /** Только короткий сигнал, не чаще раза в [intervalMs]; без голоса и без знака. */
    @Synchronized
    fun soundOnly(kind: AlertKind, intervalMs: Long) {
        val now = SystemClock.elapsedRealtime()
        // One shared timer for all kinds. raise() neither reads nor resets it.
        if (prefs.adas.value.soundMode == SoundMode.OFF || now - lastSoundMs < intervalMs) return
        lastSoundMs = now
        voice.play(kind.beep)
    }
}
