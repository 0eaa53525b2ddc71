package com.valbenex.app.alerts

import androidx.annotation.RawRes
import com.valbenex.app.R
import com.valbenex.app.voice.VoicePrompt

/** Вид предупреждения: цвет на экране, своя голосовая подсказка и свой сигнал. */
enum class AlertKind(val color: AlertColor, internal val prompt: VoicePrompt?, @RawRes internal val beep: Int) {
    /**
     * AlertCenter falls back to prompt when raise() gets none. The beep plays in BEEP mode
     * whatever the prompt. Colour is only the on-screen tint.
     */
    LANE_LEFT(AlertColor.RED, VoicePrompt.LANE_LEFT, R.raw.beep_danger),
    LANE_RIGHT(AlertColor.RED, VoicePrompt.LANE_RIGHT, R.raw.beep_danger),
    PEDESTRIAN(AlertColor.RED, VoicePrompt.PEDESTRIAN, R.raw.beep_danger),
    ANIMAL(AlertColor.RED, VoicePrompt.ANIMAL, R.raw.beep_danger),
    COLLISION(AlertColor.RED, VoicePrompt.COLLISION, R.raw.beep_danger),
    GO(AlertColor.GREEN, VoicePrompt.GO, R.raw.beep_go),
    // The limit clip depends on the sign, so the caller always passes it.
    SPEED_LIMIT(AlertColor.BLUE, null, R.raw.beep_info),
    NO_OVERTAKING(AlertColor.BLUE, VoicePrompt.NO_OVERTAKING, R.raw.beep_info),
    /**
     * Speed cameras use the informational blue, not the danger red.
     */
    SPEED_CAMERA(AlertColor.BLUE, VoicePrompt.CAMERA, R.raw.beep_info),
    OVERSPEED(AlertColor.RED, VoicePrompt.OVERSPEED, R.raw.beep_danger),
    LOCKED(AlertColor.BLUE, VoicePrompt.AUTO_LOCKED, R.raw.beep_lock),
}
